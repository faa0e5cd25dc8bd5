/*
 * Adds an integer status to a word library record, copying the base fields from an existing
 * record. Equality and hashing use only the inherited id and the status.
 */
package taldato.dianbao.db;

public class WordExtendedRecordStruct extends WordLibraryRecordStruct {
  public int status = 0;

  public WordExtendedRecordStruct()
  {
    super();
  }

  public WordExtendedRecordStruct(WordLibraryRecordStruct sourceWord, int status)
  {
    super(sourceWord);
    this.status = status;
  }

  @Override
  public String toString() {
    return "WordExtendedRecordStruct{" +
            "status=" + status +
            '}';
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WordExtendedRecordStruct that = (WordExtendedRecordStruct) o;

        if (id != that.id) return false;
        if (status != that.status) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For example, id 2 with status 1 gives 31*2+1 = 63.
        return 31 * id + status;
    }
}
