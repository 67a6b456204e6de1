package ak.im.module;

/**
 * A chat message of the IM layer; only the article part is used here.
 */
public class IMMessage {

    /**
     * An article pushed by a channel. A null articleId marks the list footer.
     */
    public static class ArticleMsgInfo {
        public String articleTitle;
        public String channelNick;
        public String articleImgKey;
        public String articleId;
        public long timestamp;

        public ArticleMsgInfo() {
        }
    }
}
