/*
 * Holds one row of the word library: the word, two meanings, its library and word class, inflected
 * forms, pronunciation and three integer fields, with a copy constructor and a field-by-field
 * string form.
 */
package taldato.dianbao.db;

public class WordLibraryRecordStruct {
	//这个class是根据数据库中 word出来的各种forms单词相关元素 进行排列的   !!!!!!数据库改动了这里都要修改
	public int id = -1;
	public String word = "";
	public String meaning = "";
    public String meaning2 = "";
	public String library = "";
	public String wordClass= "";
	public String plural= "";
	public String thirdPers= "";
	public String pastSimple= "";
	public String presentParticiple= "";
	public String pastParticiple= "";
	public String comparative= "";
	public String superlative= "";
	public String pronunciation= "";
    public int frequencyRank= 0;
	public int unit=0;
	public int book=0;

	
    /**
     * Leaves every field at its default: empty strings, zero for the integers and -1 for id.
     */
    public WordLibraryRecordStruct(){
    }
    
    /**
     * The parameter order matches the column order of the history queries' SELECT, so adding or
     * moving a column means changing those calls as well; Cursor.getString returns null for SQL
     * NULL, so string fields filled here can be null despite their empty-string defaults.
     */
    public WordLibraryRecordStruct(int _id,String _word, String _meaning, String _meaning2,
			String _library, String _wordClass, String _plural, String _thirdPers, String _pastSimple,
			String _presentParticiple, String _pastParticiple,
			String _comparative, String _superlative, String _pronunciation, int _frequencyRank, int _unit,int _book){
    	this.id = _id;
        this.word = _word;
        this.meaning = _meaning;
        this.meaning2 = _meaning2;
        this.library = _library;
        this.wordClass = _wordClass;
        this.plural = _plural;
        this.thirdPers = _thirdPers;
        this.pastSimple = _pastSimple;
        this.presentParticiple = _presentParticiple;
        this.pastParticiple = _pastParticiple;
        this.comparative = _comparative;
        this.superlative = _superlative;
        this.pronunciation = _pronunciation;
        this.frequencyRank = _frequencyRank;
		this.unit=_unit;
		this.book=_book;
    }
    
    /**
     * Copies each field from source; the strings are shared, which does no harm because Java
     * strings are immutable.
     */
    public WordLibraryRecordStruct(WordLibraryRecordStruct source){
      this.id = source.id;
      this.word = source.word;
      this.meaning = source.meaning;
      this.meaning2 = source.meaning2;
      this.library = source.library;
      this.wordClass = source.wordClass;
      this.plural = source.plural;
      this.thirdPers = source.thirdPers;
      this.pastSimple = source.pastSimple;
      this.presentParticiple = source.presentParticiple;
      this.pastParticiple = source.pastParticiple;
      this.comparative = source.comparative;
      this.superlative = source.superlative;
      this.pronunciation = source.pronunciation;
      this.frequencyRank = source.frequencyRank;
        this.unit = source.unit;
        this.book = source.book;
    }

    /**
     * Lists all seventeen fields, quoting the strings, for use in logs.
     */
    @Override
    public String toString() {
        return "WordLibraryRecordStruct{" +
                "id=" + id +
                ", word='" + word + '\'' +
                ", meaning='" + meaning + '\'' +
                ", meaning2='" + meaning2 + '\'' +
                ", library='" + library + '\'' +
                ", wordClass='" + wordClass + '\'' +
                ", plural='" + plural + '\'' +
                ", thirdPers='" + thirdPers + '\'' +
                ", pastSimple='" + pastSimple + '\'' +
                ", presentParticiple='" + presentParticiple + '\'' +
                ", pastParticiple='" + pastParticiple + '\'' +
                ", comparative='" + comparative + '\'' +
                ", superlative='" + superlative + '\'' +
                ", pronunciation='" + pronunciation + '\'' +
                ", frequencyRank=" + frequencyRank +
                ", unit=" + unit +
                ", book=" + book +
                '}';
    }
}
