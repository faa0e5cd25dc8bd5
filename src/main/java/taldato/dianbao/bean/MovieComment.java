/*
 * One comment on a movie: the commenter's id, nickname and photo, the text, and the time as a long
 * in milliseconds. It has getters only, so its values come from reflective filling.
 */
package taldato.dianbao.bean;

/**
 * 电影的一条评论 (服务器返回的一条)
 */
public class MovieComment {
    private int commentUser;
    private String userNickName;
    private String userPhoto;
    private String commentContent;
    /** 评论时间 (毫秒) */
    private long commentTime;

    public int getCommentUser() {
        return commentUser;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public long getCommentTime() {
        return commentTime;
    }
}
