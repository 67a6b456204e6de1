/*
 * Plain holder of a box-talk member's user name, nickname and thumbnail url; the underscored field
 * name matches its JSON key, which Gson uses when parsing.
 */
package ak.im.module;

/**
 * A member of a box talk (Gson bean).
 */
public class BoxTalkMember {

    private String username;
    private String nickname;
    /**
     * Renaming this field changes the key Gson reads.
     */
    private String photo_thumb_url;

    public BoxTalkMember() {
    }

    public BoxTalkMember(String username, String nickname, String photo_thumb_url) {
        this.username = username;
        this.nickname = nickname;
        this.photo_thumb_url = photo_thumb_url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoto_thumb_url() {
        return photo_thumb_url;
    }

    public void setPhoto_thumb_url(String photo_thumb_url) {
        this.photo_thumb_url = photo_thumb_url;
    }
}
