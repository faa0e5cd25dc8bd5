/*
 * One entry of the customer-service teacher list: id, name, teacher and service types, working
 * hours as begin and end strings, and an online status code. Only getters exist, so its fields are
 * filled reflectively or stay default.
 */
package taldato.dianbao.bean;

/** A customer-service teacher of the list GET_SERVICETEACHER answers (clientServiceTeacherList). */
public class ServiceTeacher {
    private int teacherId;
    private String teacherName;
    private String teacherType;
    private String serviceType;
    private String beginTime;
    private String endTime;
    private int onlineStatus; // 1 online, 2 offline, 3 busy

    public int getTeacherId() {
        return teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTeacherType() {
        return teacherType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }
}
