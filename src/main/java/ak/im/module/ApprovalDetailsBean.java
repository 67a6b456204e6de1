/*
 * Gson model of one approval workflow's details: a workflow ID and its ordered list of operation
 * records.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one approval workflow (Gson bean).
 */
public class ApprovalDetailsBean {

    /**
     * Gson fills fields by their names because there are no serialized-name annotations, so
     * renaming a field here breaks parsing.
     */
    private WorkflowBean workflow;

    public WorkflowBean getWorkflow() {
        return workflow;
    }

    public void setWorkflow(WorkflowBean workflow) {
        this.workflow = workflow;
    }

    public static class WorkflowBean {

        private String workflowid;
        /**
         * Starts as an empty list when the JSON omits it, because Gson runs the default
         * constructor; setOprecord(null) can still make the getter return null.
         */
        private List<OpRecordBean> oprecord = new ArrayList<>();

        public String getWorkflowid() {
            return workflowid;
        }

        public void setWorkflowid(String workflowid) {
            this.workflowid = workflowid;
        }

        public List<OpRecordBean> getOprecord() {
            return oprecord;
        }

        public void setOprecord(List<OpRecordBean> oprecord) {
            this.oprecord = oprecord;
        }

        /**
         * One step of the workflow: who did what, why and when (ms as a String).
         */
        public static class OpRecordBean {

            /**
             * The operator expected to act next after this step.
             */
            private String nextoperator;
            private String operator;
            private String operate;
            private String reason;
            private String operatetime;
            private String signatureImgKey;

            /**
             * Gson uses this no-arg constructor, so field initializers run before it fills the
             * fields.
             */
            public OpRecordBean() {
            }

            public String getNextoperator() {
                return nextoperator;
            }

            public void setNextoperator(String nextoperator) {
                this.nextoperator = nextoperator;
            }

            public String getOperator() {
                return operator;
            }

            public void setOperator(String operator) {
                this.operator = operator;
            }

            /**
             * "processing" | "reject" | "forward" | "accept" | "cancel" | "create"
             */
            public String getOperate() {
                return operate;
            }

            public void setOperate(String operate) {
                this.operate = operate;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }

            public String getOperatetime() {
                return operatetime;
            }

            public void setOperatetime(String operatetime) {
                this.operatetime = operatetime;
            }

            public String getSignatureImgKey() {
                return signatureImgKey;
            }

            public void setSignatureImgKey(String signatureImgKey) {
                this.signatureImgKey = signatureImgKey;
            }
        }
    }
}
