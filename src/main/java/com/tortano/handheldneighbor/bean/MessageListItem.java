/*
 * Groups the messages exchanged with one other user, along with that user's id, head and nickname;
 * a plain holder, not stored.
 */
package com.tortano.handheldneighbor.bean;

import java.util.ArrayList;

public class MessageListItem {
    public String otherUserId;
    public String head;
    public String nickname;
    public ArrayList<LeShareMessage> messages;
    
}
