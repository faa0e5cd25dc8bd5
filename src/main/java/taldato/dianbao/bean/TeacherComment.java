/*
 * Mutable body of a service rating: the words, the rated teacher's id, the commenter's id and a
 * satisfaction level. Each field has a getter and a setter, so a caller can fill it before
 * sending. No range is checked on satisfyLevel here.
 */
package taldato.dianbao.bean;

/** A rating of a teacher's service (service/addServiceComment): the teacher, who rates, the words and the satisfaction. */
public class TeacherComment {
    private String comment;
    private int teacherId;
    private int commenter;
    private int satisfyLevel;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public int getCommenter() {
        return commenter;
    }

    public void setCommenter(int commenter) {
        this.commenter = commenter;
    }

    public int getSatisfyLevel() {
        return satisfyLevel;
    }

    public void setSatisfyLevel(int satisfyLevel) {
        this.satisfyLevel = satisfyLevel;
    }
}
