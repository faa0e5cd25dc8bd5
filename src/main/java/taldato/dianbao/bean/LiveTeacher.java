/*
 * Read-only profile of a live-class teacher: id, name, organization, position, gender and
 * nationality. Its tags and intro are each packed into one string split by #. With no setters or
 * constructor, its fields stay default unless set reflectively.
 */
package taldato.dianbao.bean;

/**
 * 直播课老师信息
 */
public class LiveTeacher {
    private int userId;
    private String name;
    private String organization;
    private String position;
    private String gender;
    private String nationality;
    /** 标签，以 # 分隔 */
    private String tag;
    /** 简介，以 # 分段 */
    private String intro;

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    public String getPosition() {
        return position;
    }

    public String getGender() {
        return gender;
    }

    public String getNationality() {
        return nationality;
    }

    public String getTag() {
        return tag;
    }

    public String getIntro() {
        return intro;
    }
}
