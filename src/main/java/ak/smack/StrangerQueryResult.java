package ak.smack;

import com.asim.protobuf.Akeychat;

/**
 * The server's answer to a stranger query: the response (its result code) and the users found
 * (null when nobody was found).
 */
public class StrangerQueryResult {

    private final Akeychat.StrangersResponse strangersResponse;
    private final Object mQueryedUsers;

    public StrangerQueryResult(Akeychat.StrangersResponse resp, Object users) {
        this.strangersResponse = resp;
        this.mQueryedUsers = users;
    }

    public Akeychat.StrangersResponse getStrangersResponse() {
        return strangersResponse;
    }

    public Object getmQueryedUsers() {
        return mQueryedUsers;
    }
}
