/*
 * Keeps workflow definitions from the login reply in one shared concurrent map by id; screens read
 * them back with getBaseWorkflowById.
 */
package ak.im.sdk.manager

import ak.im.module.BaseWorkflow
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds data shared by several screens: the workflow definitions by id.
 */
class ManagerHolder private constructor() {

    private val workflows = ConcurrentHashMap<String, BaseWorkflow>()

    companion object {
        private val INSTANCE = ManagerHolder()

        @JvmStatic
        fun getInstance(): ManagerHolder = INSTANCE
    }

    fun getBaseWorkflowById(id: String?): BaseWorkflow? = if (id == null) null else workflows[id]

    fun putBaseWorkflow(workflow: BaseWorkflow) {
        // A workflow without an id is skipped. One with an existing id replaces the old entry.
        val id = workflow.id ?: return
        workflows[id] = workflow
    }
}
