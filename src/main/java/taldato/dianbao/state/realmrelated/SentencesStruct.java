/*
 * A read-only subtitle line with its English and Chinese text and start and end milliseconds,
 * which stay empty strings and 0 unless filled.
 */
package taldato.dianbao.state.realmrelated;

// 一句字幕: 英文, 中文, 在片段中的起止时间(毫秒)
public class SentencesStruct {
    private String subtitle = "";
    private String subtitleChi = "";
    private int timeStartMS = 0;
    private int timeEndMS = 0;

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleChi() {
        return subtitleChi;
    }

    public int getTimeStartMS() {
        return timeStartMS;
    }

    public int getTimeEndMS() {
        return timeEndMS;
    }
}
