/*
 * One mnemonic entry from the server: the word's id, the text, the time it was added as a string,
 * and the author's nickname and photo. It has getters only.
 */
package taldato.dianbao.bean;

/**
 * 助记法 (服务器返回的一条)
 */
public class WordMemoryway {
    private int wordId;
    private String content;
    private String addTime;
    private String userNickName;
    private String userPhoto;

    public int getWordId() {
        return wordId;
    }

    public String getContent() {
        return content;
    }

    public String getAddTime() {
        return addTime;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }
}
