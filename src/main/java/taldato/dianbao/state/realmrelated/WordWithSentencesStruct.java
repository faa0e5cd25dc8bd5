/*
 * Public, mutable holders in which each clip pairs its WordClipStruct with a one-sentence subtitle
 * and a list for three sentences, all created empty so none starts null.
 */
package taldato.dianbao.state.realmrelated;

import java.util.ArrayList;
import java.util.List;

// 一个单词的所有电影片段, 每个片段带1句和3句两种字幕; 由单词片段数据(JSON)读出
public class WordWithSentencesStruct {
    public List<WordClipWithSentences> wordClipArr = new ArrayList<>();

    public static class WordClipWithSentences {
        public WordClipStruct wordClip = new WordClipStruct();
        public SentencesStruct sentence1 = new SentencesStruct();
        public List<SentencesStruct> sentence3 = new ArrayList<>();
    }
}
