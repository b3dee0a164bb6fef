/*
 * Scans shared external storage on a background thread and rates CHECK when any top-level folder
 * holds too many files or subfolders, PASS otherwise. FileCount walks the top-level directories,
 * asks CheckDirectory for four counts per folder, keeps the folders over a limit and encodes them
 * into one result string. startDiagnosis then picks the result by whether that string contains
 * check. Results are set from the worker thread, and an excepted test gives NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@DiagnosticsUnitAnno(DiagCode = "AE7", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_FileCount extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_FileCount";


    @Override
    public void Initialize(Context context,Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle params) {
        Log.i(TAG, "startDiagnosis");
        // The walk can be deep and slow, so it runs on its own thread; startDiagnosis returns
        // before any result is set.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String TestResult = "";
                if(!isExceptedTest(getDiagCode())) {
                    try {
                        // If this throws, TestResult stays empty, which contains no check and so
                        // is rated PASS.
                        TestResult = FileCount();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.i(TAG,"Result : "+ TestResult );
                    SendResult(TestResult);
                    if (TestResult.contains("check")) {
                        setGdResult(Defines.ResultType.CHECK);
                        Log.i(TAG, "[total count] fail");
                    } else {
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "[total count] pass");
                    }
                }
                else {
                    setGdResult(Defines.ResultType.NA);
                    TestResult = "FileCount"+"||"+"na";
                    SendResult(TestResult);
                }
            }
        });
        task.start();
    }

    protected void SendResult(String stringResult) {

    }

    private String FileCount() throws IOException {

        String Result = "pass";
        String s_ret = "";
        int i;
        ArrayList<FileCount_Info> dir = new ArrayList<FileCount_Info>();
        dir.clear();
        // Only directories directly under this root are scored; plain files at the root are
        // ignored.
        String dirs = Environment.getExternalStorageDirectory().getAbsolutePath();

        File root = new File(dirs);
        // listFiles returns null when the root cannot be listed, which leaves dir empty and the
        // result pass.
        File[] list = root.listFiles();
        if (list != null) {
            int items_total_dia = 10000;
            int dirs_total_dia = 1000;
            for (i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                    int[] info = CheckDirectory(list[i].getAbsolutePath());
                    // A folder is kept when its recursive file count or hidden file count is over
                    // 10000, or its subfolder or hidden subfolder count is over 1000. The limits
                    // are exclusive, so exactly 10000 files does not trigger.
                    if (info[0] > items_total_dia
                            || info[2] > items_total_dia
                            || info[1] > dirs_total_dia
                            || info[3] > dirs_total_dia) {

                        // The arguments are reordered so that the getters used below return the
                        // counts in info order.
                        dir.add(new FileCount_Info(list[i].getName(), info[1], info[0], info[3], info[2]));

                    }

                }
            }
        }
        if (dir.size() > 0)
            Result = "check";
        else
            Result = "pass";

        int size = dir.size();
        for (i = 0; i < size; i++) {
            String value = "";
            String name = dir.get(i).getM_PathName();
            int item = dir.get(i).getM_FileCount();
            int item_total = dir.get(i).getM_FolderCount();
            int dir_int = dir.get(i).getM_HidFileCount();
            int dir_total = dir.get(i).getM_HidFolderCount();

            // Each kept folder adds ||name&&files&&subfolders&&hidden files&&hidden subfolders;
            // for example, a DCIM folder with 12000 files, 40 subfolders, 3 hidden files and 1
            // hidden subfolder gives ||DCIM&&12000&&40&&3&&1.
            value = value + "||" + name
                    + "&&" + String.valueOf(item)
                    + "&&" + String.valueOf(item_total)
                    + "&&" + String.valueOf(dir_int)
                    + "&&" + String.valueOf(dir_total);
            s_ret = s_ret + value;
        }
        // With that folder alone the whole string is FileCount||check||DCIM&&12000&&40&&3&&1||,
        // and with none it is FileCount||pass||.
        s_ret = "FileCount||" + Result + s_ret + "||";

        return s_ret;
    }
    /**
     * Returns {files, subfolders, hidden files, hidden subfolders}. Only the file count recurses
     * into every level; the other three count direct children only, and hidden means the name
     * starts with a dot. For a folder holding a.txt, .b and sub/ with c.txt inside, the result is
     * {3, 1, 1, 0}. A path that cannot be listed gives all zeros.
     */
    public int[] CheckDirectory(String path) {
        int[] info = new int[4];
        int items = 0;
        int dirs = 0;
        int dir_total = 0;

        info[0] = 0;//item_total
        info[1] = 0;//dir_total
        info[2] = 0;//item_hidden
        info[3] = 0;//dir_hidden
        File root = new File(path);
        File[] list = root.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    ++dir_total;
                    if (f.getName().startsWith(".")) {
                        ++dirs;
                    }
                    // Only index 0 of the child's counts is added, so its subfolder and hidden
                    // counts are discarded.
                    info[0] += CheckDirectory(f.getAbsolutePath())[0];//sub directory
                } else {
                    ++info[0];
                    if (f.getName().startsWith(".")) {
                        ++items;
                    }
                }
            }
            info[1] = dir_total;
            info[2] = items;
            info[3] = dirs;
        }
        return info;
    }

    /**
     * Value holder for one folder's counts; fields the chosen constructor does not set keep -1 or
     * null.
     */
    public static class FileCount_Info {

        private String m_Result = null;

        private int m_RootFolderCount = -1;
        private int m_RootFileCount = -1;

        private String m_PathName = null;

        private int m_FolderCount = -1;
        private int m_FileCount = -1;


        private int m_HidFolderCount = -1;
        private int m_HidFileCount = -1;


        public FileCount_Info(String result, int rootFolderCount, int rootFileCount) {
            this.m_Result = result;
            this.m_RootFolderCount = rootFolderCount;
            this.m_RootFileCount = rootFileCount;
        }

        public FileCount_Info(String pathName, int FolderCount, int FileCount,
                              int HidFolderCount, int HidFileCount) {
            this.m_PathName = pathName;
            this.m_FolderCount = FolderCount;
            this.m_FileCount = FileCount;
            this.m_HidFolderCount = HidFolderCount;
            this.m_HidFileCount = HidFileCount;
        }

        public void setResult(String result) {
            this.m_Result = result;
        }

        public void setRootInfo(int rootFolderCount, int rootFileCount) {
            this.m_RootFolderCount = rootFolderCount;
            this.m_RootFileCount = rootFileCount;
        }

        public String getResult() {
            return m_Result;
        }

        public int getM_RootFolderCount() {
            return m_RootFolderCount;
        }

        public int getM_RootFileCount() {
            return m_RootFileCount;
        }

        public String getM_PathName() {
            return m_PathName;
        }

        public int getM_FolderCount() {
            return m_FolderCount;
        }

        public int getM_FileCount() {
            return m_FileCount;
        }

        public int getM_HidFolderCount() {
            return m_HidFolderCount;
        }

        public int getM_HidFileCount() {
            return m_HidFileCount;
        }
    }


    /**
     * Builds result text under group AE and passes it to setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("AE","FileCount",Utils.getResultString(resultType));
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this.mContext,Utils.getResultString(resultType), getDiagCode(), "",gdResultTxt);
        setResult(resultType, gdResultTxtBuilder);
    }


    @Override
    public void handleGdException(GDBundle response) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Delegates to the one-argument form, dropping params and progress.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle params, int progress) {
        setGdResult(resultType);
    }
}
