/*
 * Lets the user tick Java and native CPU benchmark types and runs the ticked ones in a background
 * task. onCreate fills a checkbox list with every TestJavaType and TestNativeType name, each
 * tagged with a prefix, and wires up the select-all box and per-row toggling. click refuses to
 * start when nothing is ticked. Otherwise it shows a non-cancelable progress dialog and starts
 * MyAsyncTask. That task runs each ticked type through CoreBenchWork, collects Java and native
 * timings in two ResultData objects, writes them as CSV and opens ResultActivity with them.
 */
package com.samsung.cpu.benchmark;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;

import com.samsung.sdet.benchmarkcommomlib.BaseActivity;
import com.samsung.sdet.benchmarkcommomlib.BaseAsyncTask;
import com.samsung.sdet.benchmarkcommomlib.CheckboxMenuAdapter;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestCommand;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestJavaType;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestNativeType;
import com.samsung.sdet.benchmarkcommomlib.ResultData;
import com.samsung.sdet.benchmarkcommomlib.Util;
import com.samsung.sdet.benchmarkcommomlib.activity.ResultActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoModeActivity extends BaseActivity {

    private ProgressDialog progressDialog;
    private CheckBox mAllCheckBox = null;
    private CheckboxMenuAdapter adapter = null;
    private ListView listView;
    /**
     * The prefix tells doInBackground which command and enum a row belongs to; it is stripped
     * again before valueOf.
     */
    private static final String NATIVE_PREFIX = "NATIVE_";
    private static final String JAVA_PREFIX = "JAVA_";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_test);

        mAllCheckBox = (CheckBox) findViewById(R.id.main_all_check_box);

        Util _util = Util.getInstance();

        // Java rows come first, then native ones; adapter indices and the selection array follow
        // this order.
        List<String> menuList = new ArrayList<String>();
        menuList.addAll(_util.addPrefix(TestJavaType.values(),JAVA_PREFIX));
        menuList.addAll(_util.addPrefix(TestNativeType.values(),NATIVE_PREFIX));

        listView = (ListView) findViewById(R.id.listView1);

        adapter = new CheckboxMenuAdapter(this, menuList);

        listView.setAdapter(adapter);

        mAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Applies the select-all box's new state to every row, then redraws the list.
                adapter.setAllChecked(mAllCheckBox.isChecked());
                adapter.notifyDataSetChanged();

            }
        });


        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                // Tapping anywhere on a row flips its check state.
                if (adapter.getSelectedId(arg2)) {
                    adapter.setChecked(arg2, false);
                } else {
                    adapter.setChecked(arg2, true);
                }
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Button handler: with nothing ticked it shows only an alert, and the test starts only when
     * the view is the test button.
     */
    public void click(View v) {
        int testsCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getSelectedId(i)) {
                testsCount++;
            }
        }
        boolean selectedItemTrue = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getSelectedId(i)) {
                selectedItemTrue = true;
                break;
            }
        }
        if (!selectedItemTrue) {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage("Please select item");
            d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.cancel();
                }
            });
            d.show();
        } else if (v.getId() == R.id.testbtn) {
            // Assigned before MyAsyncTask is constructed because that constructor hands this field
            // to BaseAsyncTask.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("CPU Benchmark");
            progressDialog.setMessage("Starting CPU Test...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            myAsyncTask.execute();
        }
    }

    /**
     * Runs the ticked benchmarks in doInBackground, off the UI thread.
     */
    class MyAsyncTask extends BaseAsyncTask {
        protected MyAsyncTask(){
            super(progressDialog);
        }
        @Override
        protected Void doInBackground(Void... arg0) {


            int testsCount = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getSelectedId(i)) {
                    testsCount++;
                }
            }

            // setMax gets the number of ticked rows, and doProgress runs once per ticked row
            // below, so the two counts match.
            setMax(testsCount);

            boolean[] selected = adapter.getSelectedIds();
            CoreBenchWork bench = new CoreBenchWork();

            // One accumulator per command; startBenchWork adds each result to the object it is
            // given.
            ResultData javaResultData = new ResultData(TestCommand.JAVA);
            ResultData nativeResultData = new ResultData(TestCommand.NATIVE);

            for (int i = 0; i < selected.length; i++) {

                if (selected[i]) {
                    String selectedItem = (String) adapter.getItem(i);

                    publishProgress(selectedItem);

                    // Rows are dispatched by prefix; valueOf throws IllegalArgumentException if
                    // the stripped name is not a constant of that enum.
                    if (selectedItem.startsWith(JAVA_PREFIX)) {
                        selectedItem = selectedItem.replace(JAVA_PREFIX, "");
                        bench.startBenchWork(TestCommand.JAVA, TestJavaType.valueOf(selectedItem), javaResultData);
                    } else if (selectedItem.startsWith(NATIVE_PREFIX)) {
                        selectedItem = selectedItem.replace(NATIVE_PREFIX, "");
                        bench.startBenchWork(TestCommand.NATIVE, TestNativeType.valueOf(selectedItem), nativeResultData);
                    }
                    doProgress();
                }
            }
            // Save result
            Util _util = Util.getInstance();
            try {
                // Header row of the CSV; the data rows come from getStringListForCSV, Java first,
                // then native.
                String[] header = new String[]{"Type", "SubType", "Thread_1", "Thread_2", "Thread_4", "Thread_6", "Thread_8"};
                File justNamedFile = Util.getJustNamedFile("CPU");
                justNamedFile.getParentFile().mkdirs();
                FileWriter writer = new FileWriter(justNamedFile);

                List<String> strList = new ArrayList<String>();

                strList.add(_util.join(",", Arrays.asList(header)));

                strList.addAll(javaResultData.getStringListForCSV());
                strList.addAll(nativeResultData.getStringListForCSV());


                // The inner finally closes the writer even if a write fails; the IOException is
                // then only logged by the outer catch, and the result screen still opens.
                try {
                    for (String string : strList) {
                        writer.write(string + "\n");
                    }
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only commands that produced a result are attached, keyed by the command's string
            // form.
            Intent intent = new Intent(AutoModeActivity.this, ResultActivity.class);

            if (javaResultData.hasResult()) {
                intent.putExtra(TestCommand.JAVA.toString(), javaResultData);
            }
            if (nativeResultData.hasResult()) {
                intent.putExtra(TestCommand.NATIVE.toString(), nativeResultData);
            }
            startActivity(intent);

            return null;
        }
    }

}
