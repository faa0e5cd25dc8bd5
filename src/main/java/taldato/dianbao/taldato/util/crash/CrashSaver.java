/*
 * Saves a crash report for a throwable into a log file, but only when external storage is present.
 * The stack trace of the exception and each of its causes is gathered into a single string. That
 * string, with every parenthesised part removed, is hashed with MD5 to name the file, so repeats
 * of the same crash share one file. If the file already exists, its leading "count:N" line is read
 * to raise the repeat count; the file is then deleted and rewritten with a CrashSnapshot built
 * from the trace, a timestamp and the count.
 */
package taldato.dianbao.taldato.util.crash;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nim.uikit.common.util.storage.StorageType;
import com.netease.nim.uikit.common.util.storage.StorageUtil;
import com.netease.nim.uikit.common.util.string.MD5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashSaver {
	
	public static final void save(Context context,Throwable ex, boolean uncaught){
		 if(StorageUtil.isExternalStorageExist()){//存在存储卡
			 Writer writer = null;//输出流
			 PrintWriter printWriter = null;//打印输出
			 String stackTrace = ""; 
			 try { 
				 writer = new StringWriter(); 
				 printWriter = new PrintWriter(writer); 
				 ex.printStackTrace(printWriter); 
				 Throwable cause = ex.getCause(); 
				 // Each cause in the chain is appended after the top-level trace; the loop stops
				 // when getCause() returns null.
				 while (cause != null) { //循环打印异常的信息
					 cause.printStackTrace(printWriter); 
					 cause = cause.getCause(); 
				 } 
				 stackTrace = writer.toString(); 
	     }catch(Exception e1){
	    	 e1.printStackTrace();
	     }finally { 
	            if (writer != null) {
	                try { 
	                    writer.close(); 
	                 }catch (IOException e1){ 
	                    e1.printStackTrace();
	                 } 
	             } 
	             if (printWriter != null) { 
	                 printWriter.close(); 
	              } 
	         } 
	    // The regex removes each "(...)" group, so file names and line numbers do not affect the
	    // hash. For example, "at a.B.c(B.java:10)" and "at a.B.c(B.java:12)" both reduce to "at
	    // a.B.c".
	    String fileName = MD5.getStringMD5(stackTrace.replaceAll(
		          "\\([^\\(]*\\)", "")); 
	    if (!TextUtils.isEmpty(fileName)) { 
            //获取当前的日期
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    Date date = new Date(); 
		    String now = sdf.format(date);
		    BufferedWriter mBufferedWriter = null;//写入文本中
		    try {
			   File mFile = new File(StorageUtil.getWritePath(fileName
	                       + ".crashlog", StorageType.TYPE_LOG));
           File pFile = mFile.getParentFile(); 
           if (!pFile.exists()) { 
               pFile.mkdirs();
           }
           // A new file starts at 1; an existing file raises this to its stored count plus one.
           int count = 1;//重复添加的次数
           if(mFile.exists()){
         	 int index = -1;
            LineNumberReader reader = null;
           try {
              reader= new LineNumberReader(new FileReader(mFile));
              // Expects a first line such as "count: 3": the text after the colon is trimmed,
              // parsed to 3, and incremented to 4. Any read or parse error, including an empty
              // file, is caught and leaves the count at 1.
              String tmp = reader.readLine();	
              if(tmp.startsWith("count")){
          	    index = tmp.indexOf(":");
             if(index!=-1){
          	     String count_str = tmp.substring(index+1);
          	          if(count_str!=null){
          		         count=Integer.parseInt(count_str.trim());
          		         count+=1;
          	           }
          	          }
             }
                  } catch (Exception e) {
				      e.printStackTrace();
				  }finally{
					  if(reader!=null){
						 try {
						    reader.close();
						  } catch (Exception e) {
							e.printStackTrace();
						  }
						}
						// The old file is deleted after reading, so only its counter carries over
						// and the new snapshot replaces the rest of its contents.
						mFile.delete();
               }
             }
             mFile.createNewFile();
             // Append mode writes onto the freshly created empty file, so the snapshot becomes the
             // file's whole content.
             mBufferedWriter = new BufferedWriter(new FileWriter(mFile, true));
             mBufferedWriter.append(CrashSnapshot.snapshot(context, uncaught, now, stackTrace, count));
             mBufferedWriter.flush();
          } catch (Exception e) {
			 e.printStackTrace();
			}finally{
				if(mBufferedWriter!=null){
				  try {
					  mBufferedWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					 }
				  }
			     }
           }
        }
	}
}
