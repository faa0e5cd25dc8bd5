/*
 * Holds the filters of an extended word search, can be passed through a Bundle, and is turned into
 * SQL fragments and library ids for queries. The nine library flags are always addressed by the
 * same index, from 0 for primary to 8 for GRE, so getLibraryId, AssignOnlyOneLibraryFilter,
 * ToggleFilter, duplicateWithOnlyOneFilter and the array constructor must all keep that order.
 * saveToArguments and restoreFromArguments use matching keys, so a value saved by one is read back
 * by the other. The id -1 has a special meaning whose effect depends on the method.
 */
package taldato.dianbao.state;

import android.os.Bundle;

import taldato.dianbao.taldato.DianbaoApplication;

import java.text.ParseException;
import java.util.Date;

// 记录扩展搜索条件
public class ExtendedSearchParams {

    public String query = "";               // 搜索单词

    public boolean searchInPrimary = true;  // 小学
    public boolean searchInJunior = true;   // 初中
    public boolean searchInSenior = true;   // 高中
    public boolean searchInCet4 = true;     // 四级
    public boolean searchInCet6 = true;     // 六级
    public boolean searchInToeic = true;    // 托业
    public boolean searchInToefl = true;    // 托福
    public boolean searchInIelts = true;    // 雅思
    public boolean searchInGre = true;      // GRE

    /**
     * The field defaults to -1, but restoring from a Bundle that lacks the key gives 0 instead.
     */
    public int wordKnownStatus = -1;
    /**
     * Null means there is no bound, and saveToArguments leaves null dates out of the Bundle.
     */
    public Date learnDateTimeStart = null;
    public Date learnDateTimeEnd = null;

    public boolean onlyInFavorites = false;
    public int searchInUnit = 0;
    public int searchInBook = 0;
    public int searchOnlyInSelected = 0;

    //  检索结果排序
    public int orderBy = 0;

    public ExtendedSearchParams() {
    }

    /**
     * Copies every field, but the two Date fields point to the same Date objects as in copyFrom,
     * so changing one of those objects affects both.
     */
    public ExtendedSearchParams(ExtendedSearchParams copyFrom) {
        query = copyFrom.query; searchInPrimary = copyFrom.searchInPrimary; searchInJunior = copyFrom.searchInJunior;
        searchInSenior = copyFrom.searchInSenior; searchInCet4 = copyFrom.searchInCet4; searchInCet6 = copyFrom.searchInCet6;
        searchInToeic = copyFrom.searchInToeic; searchInToefl = copyFrom.searchInToefl;
        searchInIelts = copyFrom.searchInIelts; searchInGre = copyFrom.searchInGre;
        wordKnownStatus = copyFrom.wordKnownStatus; learnDateTimeStart = copyFrom.learnDateTimeStart;
        learnDateTimeEnd = copyFrom.learnDateTimeEnd; onlyInFavorites = copyFrom.onlyInFavorites;
        searchInUnit = copyFrom.searchInUnit; searchInBook = copyFrom.searchInBook; searchOnlyInSelected = copyFrom.searchOnlyInSelected;
        orderBy = copyFrom.orderBy;
    }

    /**
     * searchFilterArgs needs at least nine entries, in library index order. Dates, favourites,
     * unit, book and orderBy keep their default values.
     */
    public ExtendedSearchParams(String queryArg, boolean[] searchFilterArgs, int wordKnownStatusArg, int searchOnlyInSelectedArg) {
        query = queryArg;
        searchInPrimary = searchFilterArgs[0];
        searchInJunior = searchFilterArgs[1];
        searchInSenior = searchFilterArgs[2];
        searchInCet4 = searchFilterArgs[3];
        searchInCet6 = searchFilterArgs[4];
        searchInToeic = searchFilterArgs[5];
        searchInToefl = searchFilterArgs[6];
        searchInIelts = searchFilterArgs[7];
        searchInGre = searchFilterArgs[8];
        wordKnownStatus = wordKnownStatusArg;
        searchOnlyInSelected = searchOnlyInSelectedArg;
    }

    /**
     * Dates are stored as strings formatted with the shared IsoDateFormat and are parsed back with
     * the same format in restoreFromArguments.
     */
    public Bundle saveToArguments() {

        Bundle args = new Bundle();

        args.putString("query", query);
        args.putBoolean("searchInPrimary", searchInPrimary);
        args.putBoolean("searchInJunior", searchInJunior);
        args.putBoolean("searchInSenior", searchInSenior);
        args.putBoolean("searchInCet4", searchInCet4);
        args.putBoolean("searchInCet6", searchInCet6);
        args.putBoolean("searchInToeic", searchInToeic);
        args.putBoolean("searchInToefl", searchInToefl);
        args.putBoolean("searchInIelts", searchInIelts);
        args.putBoolean("searchInGre", searchInGre);
        args.putInt("wordKnownStatus", wordKnownStatus);

        if(learnDateTimeStart != null) {
            args.putString("learnDateTimeStart", DianbaoApplication.IsoDateFormat.format(learnDateTimeStart));
        }
        if(learnDateTimeEnd != null) {
            args.putString("learnDateTimeEnd", DianbaoApplication.IsoDateFormat.format(learnDateTimeEnd));
        }

        args.putBoolean("onlyInFavorites", onlyInFavorites);
        args.putInt("searchInUnit", searchInUnit);
        args.putInt("searchInBook", searchInBook);
        args.putInt("searchOnlyInSelected", searchOnlyInSelected);

        args.putInt("orderBy", orderBy);

        return args;
    }

    // 是否包含了所有词库
    public boolean InAllLibraries() {
        return searchInPrimary && searchInJunior && searchInSenior && searchInCet4 && searchInCet6 &&
                searchInToeic && searchInToefl && searchInIelts && searchInGre;
    }

    // 生成IN关键字中的词库名字集合
    public String GenerateLibrarySqlSet() {

        // Example: with only primary and cet4 set, the steps below build "'primary', 'cet4', ",
        // and the trim then gives "'primary', 'cet4'".
        String librarySqlInCondition = "";

        if(searchInPrimary) { librarySqlInCondition += "'primary', "; }
        if(searchInJunior) {  librarySqlInCondition += "'junior', "; }
        if(searchInSenior) {  librarySqlInCondition += "'senior', "; }
        if(searchInCet4) {    librarySqlInCondition += "'cet4', "; }
        if(searchInCet6) {    librarySqlInCondition += "'cet6', "; }
        if(searchInToeic) {    librarySqlInCondition += "'TOEIC', "; }
        if(searchInToefl) {    librarySqlInCondition += "'TOEFL', "; }
        if(searchInIelts) {    librarySqlInCondition += "'IELTS', "; }
        if(searchInGre) {    librarySqlInCondition += "'GRE', "; }

        // 去掉末尾的逗号和空格
        if(librarySqlInCondition.length() > 0) {
            // Removes the trailing comma and space; when no flag is set, the result stays empty.
            librarySqlInCondition = librarySqlInCondition.substring(0, librarySqlInCondition.length() - 2);
        }

        return librarySqlInCondition;
    }

    // 返回第一个被选中的词库id，都未选中时返回-1
    public int getLibraryId() {
        // Checks the flags in index order, so when primary and cet4 are both set it returns 0.
        return searchInPrimary? 0 : searchInJunior? 1 : searchInSenior? 2 : searchInCet4? 3 : searchInCet6? 4
                :searchInToeic? 5 :searchInToefl? 6 :searchInIelts? 7 :searchInGre? 8 : -1 ;
    }

    // 根据词库id设置筛选词库的条件
    public void AssignOnlyOneLibraryFilter(int filteredLibraryId) {

        // -1 selects all nine libraries, 0 to 8 selects exactly that one, and any other id, such
        // as 9, clears every flag because none of the comparisons match.
        if(filteredLibraryId == -1) {
            // 选中全部筛选词库
            this.searchInPrimary = true;
            this.searchInJunior = true;
            this.searchInSenior = true;
            this.searchInCet4 = true;
            this.searchInCet6 = true;
            this.searchInToeic = true;
            this.searchInToefl = true;
            this.searchInIelts = true;
            this.searchInGre = true;
        } else {
            // 选中单个筛选词库
            this.searchInPrimary = (filteredLibraryId == 0);
            this.searchInJunior = (filteredLibraryId == 1);
            this.searchInSenior = (filteredLibraryId == 2);
            this.searchInCet4 = (filteredLibraryId == 3);
            this.searchInCet6 =  (filteredLibraryId == 4);
            this.searchInToeic = (filteredLibraryId == 5);
            this.searchInToefl = (filteredLibraryId == 6);
            this.searchInIelts = (filteredLibraryId == 7);
            this.searchInGre = (filteredLibraryId == 8);
        }
    }

    // 清除当前筛选词库
    public void ClearLibraryFilter() {
        this.searchInPrimary = false;
        this.searchInJunior = false;
        this.searchInSenior = false;
        this.searchInCet4 = false;
        this.searchInCet6 = false;
        this.searchInToeic = false;
        this.searchInToefl = false;
        this.searchInIelts = false;
        this.searchInGre = false;
    }

    // 切换筛选词库的状态
    public void ToggleFilter(int filteredLibraryId) {

        // Flips a single flag; an id outside 0 to 8 leaves every flag unchanged.
        if(filteredLibraryId == 0) { this.searchInPrimary = this.searchInPrimary? false: true; }
        else if(filteredLibraryId == 1) { this.searchInJunior = this.searchInJunior? false: true; }
        else if(filteredLibraryId == 2) { this.searchInSenior = this.searchInSenior? false: true; }
        else if(filteredLibraryId == 3) { this.searchInCet4 = this.searchInCet4? false: true; }
        else if(filteredLibraryId == 4) { this.searchInCet6 = this.searchInCet6? false: true; }
        else if(filteredLibraryId == 5) { this.searchInToeic = this.searchInToeic? false: true; }
        else if(filteredLibraryId == 6) { this.searchInToefl = this.searchInToefl? false: true; }
        else if(filteredLibraryId == 7) { this.searchInIelts = this.searchInIelts? false: true; }
        else if(filteredLibraryId == 8) { this.searchInGre = this.searchInGre? false: true; }
    }

    // 恢复参数时，如果日期无效不抛异常
    public static ExtendedSearchParams restoreFromArguments(Bundle arg) {
        // Missing keys fall back to Bundle defaults, so a Bundle not built by saveToArguments
        // gives false library flags, 0 for the ints and a null query, not this class's own field
        // defaults.
        ExtendedSearchParams restoredParams = new ExtendedSearchParams();
        restoredParams.query = arg.getString("query");
        restoredParams.searchInPrimary = arg.getBoolean("searchInPrimary");
        restoredParams.searchInJunior = arg.getBoolean("searchInJunior");
        restoredParams.searchInSenior = arg.getBoolean("searchInSenior");
        restoredParams.searchInCet4 = arg.getBoolean("searchInCet4");
        restoredParams.searchInCet6 = arg.getBoolean("searchInCet6");
        restoredParams.searchInToeic = arg.getBoolean("searchInToeic");
        restoredParams.searchInToefl = arg.getBoolean("searchInToefl");
        restoredParams.searchInIelts = arg.getBoolean("searchInIelts");
        restoredParams.searchInGre = arg.getBoolean("searchInGre");
        restoredParams.wordKnownStatus = arg.getInt("wordKnownStatus");

        // Both dates are parsed in one try block, so an invalid start string also leaves the end
        // date null.
        try {
            if(arg.getString("learnDateTimeStart") != null) {
                restoredParams.learnDateTimeStart = DianbaoApplication.IsoDateFormat.parse(arg.getString("learnDateTimeStart"));
            }
            if(arg.getString("learnDateTimeEnd") != null) {
                restoredParams.learnDateTimeEnd = DianbaoApplication.IsoDateFormat.parse(arg.getString("learnDateTimeEnd"));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        restoredParams.onlyInFavorites = arg.getBoolean("onlyInFavorites");
        restoredParams.searchInUnit = arg.getInt("searchInUnit");
        restoredParams.searchInBook = arg.getInt("searchInBook");
        restoredParams.searchOnlyInSelected = arg.getInt("searchOnlyInSelected");

        restoredParams.orderBy = arg.getInt("orderBy");

        return restoredParams;
    }

    // 返回过滤掉其他词库的筛选参数
    public ExtendedSearchParams duplicateWithOnlyOneFilter(int filteredLibraryId) {

        // Starts from the defaults and copies the other fields, sharing the Date objects. With -1
        // it keeps this object's library flags, 0 to 8 keeps only that library, and any other id
        // selects none.
        ExtendedSearchParams newParams = new ExtendedSearchParams();
        newParams.query = this.query;

        if(filteredLibraryId == -1) {
            // 保留当前的筛选词库
            newParams.searchInPrimary = this.searchInPrimary;
            newParams.searchInJunior = this.searchInJunior;
            newParams.searchInSenior = this.searchInSenior;
            newParams.searchInCet4 = this.searchInCet4;
            newParams.searchInCet6 = this.searchInCet6;
            newParams.searchInToeic = this.searchInToeic;
            newParams.searchInToefl = this.searchInToefl;
            newParams.searchInIelts = this.searchInIelts;
            newParams.searchInGre = this.searchInGre;
        } else {
            // 选中单个筛选词库
            newParams.searchInPrimary = (filteredLibraryId == 0);
            newParams.searchInJunior = (filteredLibraryId == 1);
            newParams.searchInSenior = (filteredLibraryId == 2);
            newParams.searchInCet4 = (filteredLibraryId == 3);
            newParams.searchInCet6 =  (filteredLibraryId == 4);
            newParams.searchInToeic = (filteredLibraryId == 5);
            newParams.searchInToefl = (filteredLibraryId == 6);
            newParams.searchInIelts = (filteredLibraryId == 7);
            newParams.searchInGre = (filteredLibraryId == 8);
        }

        newParams.wordKnownStatus = this.wordKnownStatus;
        newParams.learnDateTimeStart = this.learnDateTimeStart;
        newParams.learnDateTimeEnd = this.learnDateTimeEnd;
        newParams.onlyInFavorites = this.onlyInFavorites;
        newParams.searchInUnit = this.searchInUnit;
        newParams.searchInBook = this.searchInBook;
        newParams.searchOnlyInSelected = this.searchOnlyInSelected;
        newParams.orderBy = this.orderBy;

        return newParams;
    }
}
