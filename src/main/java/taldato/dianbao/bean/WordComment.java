/*
 * Holds one comment on a word together with the commenting user's nickname, sex, birth date and
 * photo. Fields are public boxed types, so any may be null and can be set directly without either
 * constructor.
 */
package taldato.dianbao.bean;

/**
 * 单词注释
 */
public class WordComment {
//id	int	单词注释id
//wordId	int	单词注释所在单词id
//commentUser	int	单词注释所属用户
//commentContent	String	单词注释内容
//commentTime	String	单词注释时间
//status	int	单词状态
//userNickName	String	单词所属用户的昵称
//userSex	int	单词所属用户的性别
//userBirth	String	单词所属用户的生日
//userPhoto	String	单词所属用户的头像



    public WordComment(Integer id, Integer wordId, Integer commentUser, String commentContent, String commentTime, Integer status, String userNickName, Integer userSex, String userBirth, String userPhoto) {
        // The ten-argument constructor copies each argument into the field of the same name, in
        // order; values of the same type, such as wordId and commentUser, can be swapped at the
        // call site without any error.
        this.id = id;
        this.wordId = wordId;
        this.commentUser = commentUser;
        this.commentContent = commentContent;
        this.commentTime = commentTime;
        this.status = status;
        this.userNickName = userNickName;
        this.userSex = userSex;
        this.userBirth = userBirth;
        this.userPhoto = userPhoto;

    }

    /**
     * Leaves every field null, so fields are filled one at a time afterwards.
     */
    public WordComment() {
    }

    public Integer id;
   public Integer wordId;
   public Integer commentUser;
    public String commentContent;
    public String commentTime;
    public Integer status;
    public String userNickName;
    public Integer userSex;
    public String userBirth;
    public String userPhoto;


    @Override
    public String toString() {
        return "WordComment{" +
                "id=" + id +
                ", wordId=" + wordId +
                ", commentUser=" + commentUser +
                ", commentContent='" + commentContent + '\'' +
                ", commentTime='" + commentTime + '\'' +
                ", status=" + status +
                ", userNickName='" + userNickName + '\'' +
                ", userSex=" + userSex +
                ", userBirth='" + userBirth + '\'' +
                ", userPhoto='" + userPhoto + '\'' +
                '}';
    }
}
