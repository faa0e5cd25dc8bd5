/*
 * Mutable holder for one reward notice: getters return fields as stored and setters overwrite them
 * without checks. rewardCoins is an int while rewardGolds and rewardVipDays are Strings, so only
 * coins can be used in arithmetic directly and the other two need parsing. The int fields default
 * to 0, so an unset readStatus or userId cannot be told apart from a real zero.
 */
package taldato.dianbao.bean;

public class RewardNews {
    /**
     * 发送者的用户id
     */
    private int fromUserId;
    private int id;
    private String readDate;
    private int readStatus;
    private int rewardCoins;
    private String rewardConfId;
    private String rewardDate;
    private String rewardDesc;
    private String rewardGolds;
    private String rewardReason;
    /**
     * Text, not a number: a value such as "30" must go through Integer.parseInt before being added
     * to a day count.
     */
    private String rewardVipDays;
    private int userId;

    public int getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(int fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getRewardDesc() {
        return rewardDesc;
    }

    public void setRewardDesc(String rewardDesc) {
        this.rewardDesc = rewardDesc;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getRewardCoins() {
        return rewardCoins;
    }

    public void setRewardCoins(int rewardCoins) {
        this.rewardCoins = rewardCoins;
    }

    public String getRewardConfId() {
        return rewardConfId;
    }

    public void setRewardConfId(String rewardConfId) {
        this.rewardConfId = rewardConfId;
    }

    public String getRewardGolds() {
        return rewardGolds;
    }

    public void setRewardGolds(String rewardGolds) {
        this.rewardGolds = rewardGolds;
    }

    public String getRewardVipDays() {
        return rewardVipDays;
    }

    public void setRewardVipDays(String rewardVipDays) {
        this.rewardVipDays = rewardVipDays;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getRewardReason() {
        return rewardReason;
    }

    public void setRewardReason(String rewardReason) {
        this.rewardReason = rewardReason;
    }

    public String getRewardDate() {
        return rewardDate;
    }

    public void setRewardDate(String rewardDate) {
        this.rewardDate = rewardDate;
    }

    /**
     * getRewardDes reads the same rewardDesc field as getRewardDesc, so both names always return
     * the same value.
     */
    public String getRewardDes() {
        return rewardDesc;
    }

    /**
     * setRewardDes writes rewardDesc as well; whichever of setRewardDes and setRewardDesc runs
     * last decides the stored text.
     */
    public void setRewardDes(String rewardDesc) {
        this.rewardDesc = rewardDesc;
    }

    /**
     * fromUserId is left out, so two notices that differ only in sender print identically.
     */
    @Override
    public String toString() {
        return "RewardNews{" +
                "id=" + id +
                ", readDate='" + readDate + '\'' +
                ", readStatus=" + readStatus +
                ", rewardCoins=" + rewardCoins +
                ", rewardConfId='" + rewardConfId + '\'' +
                ", rewardDate='" + rewardDate + '\'' +
                ", rewardDesc='" + rewardDesc + '\'' +
                ", rewardGolds='" + rewardGolds + '\'' +
                ", rewardReason='" + rewardReason + '\'' +
                ", rewardVipDays='" + rewardVipDays + '\'' +
                ", userId=" + userId +
                '}';
    }
}
