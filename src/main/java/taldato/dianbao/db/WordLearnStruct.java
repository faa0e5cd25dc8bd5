/*
 * Plain holder of one user's learn status and date for a word id.
 */
package taldato.dianbao.db;

import java.util.Date;

public class WordLearnStruct {

    public String userId = "";
    public int wordId = 0;
    public int status = 0;
    public Date learnDateTime;

    public WordLearnStruct() {
    }

    public WordLearnStruct(String _userId, int _wordId, int _status, Date _learnDateTime) {
        userId = _userId;
        wordId = _wordId;
        status = _status;
        learnDateTime = _learnDateTime;
    }
    /**
     * Leaves wordId at its default of 0, for records that carry no word id.
     */
    public WordLearnStruct(String _userId,int _status, Date _learnDateTime) {
        userId = _userId;
        status = _status;
        learnDateTime = _learnDateTime;
    }
}
