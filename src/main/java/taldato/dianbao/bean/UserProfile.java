/*
 * Wraps a request status string and a nested User record. The outer getters and setters only read
 * or replace returnInfo and the user reference; user is also public, so it can be assigned
 * directly, bypassing setUser. User is a non-static inner class whose fields have package access,
 * so code outside this package reaches them only through its getters and setters.
 */
package taldato.dianbao.bean;

public class UserProfile {
    /**
     * returnInfo has package access, unlike the public user, so callers outside the package must
     * use getReturnInfo and setReturnInfo.
     */
    String returnInfo;
    public User user;

    public String getReturnInfo() {
        return returnInfo;
    }

    /**
     * The printed prefix is UserInfo, not the class name, so logs of this type show UserInfo{...};
     * user is expanded through User.toString.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "returnInfo='" + returnInfo + '\'' +
                ", user=" + user +
                '}';
    }

    public void setReturnInfo(String returnInfo) {
        this.returnInfo = returnInfo;
    }

    /**
     * Returns the held User reference itself, so changes made through its setters are seen by
     * every holder of this profile.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * id and loginTimes are long while coins, golds, sex and vipLevel are int; birthday,
     * createtime and loginTime are plain Strings with no date parsing.
     */
    public class User {
        String birthday;
        int coins;
        int continueLoginDays;
        String createtime;
        int golds;
        long id;
        String intoken;
        String inviteCode;
        String loginIp;
        long loginTimes;
        String name;
        String password;
        int personalDataVersion;
        String photo;
        String registType;
        int sex;
        int vipLevel;
        String loginTime;

        /**
         * loginTime is the one field left out, so two Users that differ only in loginTime print
         * the same.
         */
        @Override
        public String toString() {
            return "User{" +
                    "birthday='" + birthday + '\'' +
                    ", coins=" + coins +
                    ", continueLoginDays=" + continueLoginDays +
                    ", createtime='" + createtime + '\'' +
                    ", golds=" + golds +
                    ", id=" + id +
                    ", intoken='" + intoken + '\'' +
                    ", inviteCode='" + inviteCode + '\'' +
                    ", loginIp='" + loginIp + '\'' +
                    ", loginTimes=" + loginTimes +
                    ", name='" + name + '\'' +
                    ", password='" + password + '\'' +
                    ", personalDataVersion=" + personalDataVersion +
                    ", photo='" + photo + '\'' +
                    ", registType='" + registType + '\'' +
                    ", sex=" + sex +
                    ", vipLevel=" + vipLevel +
                    '}';
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public void setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
        }

        public String getIntoken() {
            return intoken;
        }

        public void setIntoken(String intoken) {
            this.intoken = intoken;
        }

        /**
         * A long id; narrowing it to int silently wraps values above 2147483647.
         */
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getGolds() {
            return golds;
        }

        public void setGolds(int golds) {
            this.golds = golds;
        }

        public String getCreatetime() {
            return createtime;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public int getContinueLoginDays() {
            return continueLoginDays;
        }

        public void setContinueLoginDays(int continueLoginDays) {
            this.continueLoginDays = continueLoginDays;
        }

        public int getCoins() {
            return coins;
        }

        public void setCoins(int coins) {
            this.coins = coins;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getLoginIp() {
            return loginIp;
        }

        public void setLoginIp(String loginIp) {
            this.loginIp = loginIp;
        }

        public long getLoginTimes() {
            return loginTimes;
        }

        public void setLoginTimes(long loginTimes) {
            this.loginTimes = loginTimes;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getPersonalDataVersion() {
            return personalDataVersion;
        }

        /**
         * Stores any int, with no check that the version only grows.
         */
        public void setPersonalDataVersion(int personalDataVersion) {
            this.personalDataVersion = personalDataVersion;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public String getRegistType() {
            return registType;
        }

        public void setRegistType(String registType) {
            this.registType = registType;
        }

        /**
         * sex is a bare int; no mapping from its values to meanings is defined here.
         */
        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public int getVipLevel() {
            return vipLevel;
        }

        public void setVipLevel(int vipLevel) {
            this.vipLevel = vipLevel;
        }

        public String getLoginTime() {
            return loginTime;
        }

        public void setLoginTime(String loginTime) {
            this.loginTime = loginTime;
        }
    }
}
