/*
 * Read-only details of one live course: name, intro, seat limit and bookings, a BigDecimal price,
 * and the schedule and start time as text. With no setters or constructor, its fields keep their
 * defaults unless set reflectively.
 */
package taldato.dianbao.bean;

import java.math.BigDecimal;

/**
 * 直播课程信息
 */
public class LiveCourse {
    private String courseName;
    /** 简介，以 # 分段 */
    private String intro;
    private int maxPeopleNum;
    private int orderedNum;
    private BigDecimal price;
    private String scheduleInfo;
    private String startTime;

    public String getCourseName() {
        return courseName;
    }

    public String getIntro() {
        return intro;
    }

    public int getMaxPeopleNum() {
        return maxPeopleNum;
    }

    public int getOrderedNum() {
        return orderedNum;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getScheduleInfo() {
        return scheduleInfo;
    }

    public String getStartTime() {
        return startTime;
    }
}
