/*
 * Builds a results screen from benchmark result lines. The lines come from serialized ResultData
 * objects passed in the launching intent under the JAVA and NATIVE keys, plus two more objects
 * read from a temporary file in external storage, which is deleted once read. Each line is split
 * at tabs into a name and a value, wrapped in a CPU item and shown in a ListView through the
 * CPUResult adapter. When no lines are found, the CPU section is hidden. The GLB section is always
 * hidden, because its file reference is never set.
 */
package com.samsung.sdet.benchmarkcommomlib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.sdet.benchmarkcommomlib.BaseActivity;
import com.samsung.sdet.benchmarkcommomlib.Constant;
import com.samsung.sdet.benchmarkcommomlib.R;
import com.samsung.sdet.benchmarkcommomlib.ResultData;
import com.samsung.sdet.benchmarkcommomlib.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ResultActivity extends BaseActivity {
    private Util _util = Util.getInstance();
    class CPU {
        private String TestName;
        private String Thread;

        public CPU(String TestName, String Thread) {
            this.TestName = TestName;
            this.Thread = Thread;
        }

        public String getTestName() {
            return this.TestName;
        }

        public String getThread() {
            return this.Thread;
        }
    }

    /**
     * Adapter that lays out each CPU item with the listview_contents layout, showing the test name
     * and its value split into one token per line.
     */
    private class CPUResult extends ArrayAdapter<CPU> {
        private ArrayList<CPU> items;

        public CPUResult(Context context, int textViewResourceId, ArrayList<CPU> items) {
            super(context, textViewResourceId, items);    //listview_contents.xml파일로 배치 정의
            this.items = items;      //Data를 전달받음
        }

        @Override    //각 항목별로 배치하기 위한 메소드
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // The inner class calls the enclosing activity's getSystemService; the row is
                // inflated with no parent and only when no recycled view is passed in.
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_contents, null);
            }

            CPU p = items.get(position);
            if (p != null) {
                TextView t1 = (TextView) v.findViewById(R.id.TV_type_content);
                TextView t2 = (TextView) v.findViewById(R.id.TV_result124_content);
                TextView t3 = (TextView) v.findViewById(R.id.TV_thread124_content);

                if (t1 != null) {
                    t1.setText(p.getTestName());
                    // Rows whose value contains "ms" are hidden entirely. Because views are
                    // recycled, every branch sets visibility explicitly, so a reused row does not
                    // keep an earlier row's state.
                    if( p.getThread().contains("ms") == true ) {
                        t1.setVisibility(View.GONE);
                        t2.setVisibility(View.GONE);
                        t3.setVisibility(View.GONE);
                    } else {
                        t1.setVisibility(View.VISIBLE);
                        t2.setVisibility(View.VISIBLE);

                        // The "Total Result" row shows only its name and value, not the third
                        // view.
                        if( p.getTestName().equals("Total Result")){
                            t3.setVisibility(View.GONE);
                        } else {
                            t3.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (t2 != null) {
                    String temp_result_string = "";

                    String temp_string = p.getThread();
                    // Commas and spaces are separate delimiters and runs of them collapse. For
                    // example, "12.5, 4" gives the tokens "12.5" and "4", which are joined as
                    // "12.5\n4".
                    StringTokenizer st = new StringTokenizer(temp_string,", ");
                    int tokenNum = st.countTokens();

                    for ( int i = 0 ; i <  tokenNum-1 ; i++ ) {
                        temp_result_string = temp_result_string + st.nextToken() + "\n";
                    }
                    // The value must hold at least one token here; with none, nextToken throws
                    // NoSuchElementException.
                    temp_result_string = temp_result_string + st.nextToken();

                    t2.setText(temp_result_string);
                }
            }

            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.total_result_layout);
        this.showCPUResult();
        this.showGLBResult();
    }

    private void showCPUResult() {
        Intent intent = getIntent();
        List<String> strlist = new ArrayList<>();
        ArrayList<CPU> resultStrlist = new ArrayList<>();

        if (intent.hasExtra(Constant.TestCommand.JAVA.toString())) {
            // getStringListForPrint results are appended in order: JAVA results first, then
            // NATIVE, then those from the file.
            strlist.addAll(((ResultData)intent.getSerializableExtra(Constant.TestCommand.JAVA.toString())).getStringListForPrint());
        }

        if (intent.hasExtra(Constant.TestCommand.NATIVE.toString())) {
            strlist.addAll(((ResultData)intent.getSerializableExtra(Constant.TestCommand.NATIVE.toString())).getStringListForPrint());
        }

        File file = new File((Util.getExternalStorageDir() + "/" + ".tmpCPU.sr"));

        if (file.exists()) {
            FileInputStream in = null;
            java.io.ObjectInput ois = null;

            try {
                in = new FileInputStream(file);
                ois = new ObjectInputStream(in);
                // The stream must hold two ResultData objects in this order; a failure on either
                // read skips both additions.
                ResultData javaResultData = (ResultData)ois.readObject();
                ResultData nativeResultData = (ResultData)ois.readObject();
                strlist.addAll(javaResultData.getStringListForPrint());
                strlist.addAll(nativeResultData.getStringListForPrint());
                ois.close();
                in.close();
                // The file is deleted only after both objects are read successfully, so a failed
                // read leaves it in place for a later launch.
                file.delete();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closes the streams again on every path; a second close after the normal close is
                // harmless.
                try {
                    if (ois != null) ois.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        LinearLayout CPUCategory = (LinearLayout) findViewById(R.id.CPUCategory);
        ListView cpuResultList = (ListView) findViewById(R.id.cpuResultList);


        if (strlist.size() >= 1) {
            for (int i = 0; i < strlist.size(); i++) {
                StringTokenizer st1 = new StringTokenizer(strlist.get(i), "\t");
                // Each line needs at least two tab-separated tokens, or nextToken throws; tokens
                // past the second are ignored.
                resultStrlist.add(new CPU(st1.nextToken() + "", st1.nextToken() + ""));
            }

            CPUResult CPUAdapterList = new CPUResult(this, R.layout.listview_contents, resultStrlist);
            cpuResultList.setAdapter(CPUAdapterList);
        } else {
            TextView cpuTitleView = (TextView) findViewById(R.id.resultTitleCPU);
            cpuTitleView.setVisibility(View.GONE);
            cpuResultList.setVisibility(View.GONE);
            CPUCategory.setVisibility(View.GONE);
        }
    }

    private void showGLBResult() {
        ListView glbResultList = (ListView) findViewById(R.id.glbResultList);
        File file = null;

        // The file is always null here, so this branch always hides the GLB title and list.
        if (file == null || !file.exists()) {
            TextView gpuTitleView = (TextView) findViewById(R.id.resultTitleGLB);
            gpuTitleView.setVisibility(View.GONE);
            glbResultList.setVisibility(View.GONE);
        }
    }
}
