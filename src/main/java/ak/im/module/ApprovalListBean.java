/*
 * Gson model of a list of approval workflows; each entry carries its IDs, author, last-change
 * time, status string and an untyped data payload.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of approval workflows (Gson bean). data is kept untyped: Gson makes it a LinkedTreeMap.
 */
public class ApprovalListBean {

    /**
     * Empty by default, so an absent key yields an empty list rather than null.
     */
    private List<WorkflowlistBean> workflowlist = new ArrayList<>();

    public List<WorkflowlistBean> getWorkflowlist() {
        return workflowlist;
    }

    public void setWorkflowlist(List<WorkflowlistBean> workflowlist) {
        this.workflowlist = workflowlist;
    }

    public static class WorkflowlistBean {

        private String workflowid;
        private String author;
        private String workflowdefineid;
        private String updateTime;
        private String status;
        /**
         * Callers must check the runtime type before reading it; it is null when the JSON has no
         * data key.
         */
        private Object data;

        /**
         * Needed by Gson to construct entries.
         */
        public WorkflowlistBean() {
        }

        public String getWorkflowid() {
            return workflowid;
        }

        public void setWorkflowid(String workflowid) {
            this.workflowid = workflowid;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getWorkflowdefineid() {
            return workflowdefineid;
        }

        public void setWorkflowdefineid(String workflowdefineid) {
            this.workflowdefineid = workflowdefineid;
        }

        /**
         * Time of the last change, ms as a String.
         */
        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        /**
         * "processing" | "accepted" | "rejected" | "canceled"
         */
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }
}
