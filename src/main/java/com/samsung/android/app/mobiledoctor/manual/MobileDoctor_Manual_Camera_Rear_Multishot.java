/*
 * Runs a manual rear-camera multishot check with a grid of thumbnails and a pass, fail or skip
 * verdict. The user picks a shot count in a start dialog, and testNext launches the picture-taking
 * activity once per shot. onActivityResult collects each returned file path and chains to the next
 * shot, the exit dialog or an error screen. When shooting ends, LoadTask decodes the collected
 * files into bitmapList off the main thread and SampleAdapter shows them. The pass, fail and skip
 * buttons send the verdict and finish. onDestroy deletes every captured file.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

@DiagnosticsUnitAnno(DiagCode = "AJ3",
        DiagType = DiagType.MANUAL,
        Repair = false)
public class MobileDoctor_Manual_Camera_Rear_Multishot extends MobileDoctorBaseActivity
        implements AdapterView.OnItemClickListener {
    private static final String TAG = "Camera_Rear_Multishot";
    private Handler mMenuHandler;
    private String mTotalResult;
    /**
     * Number of shots requested; starts at 3 and is replaced by the value parsed in the start
     * dialog.
     */
    private int count = 3;
    /**
     * Number of shots started so far; testNext raises it before each launch, so it also counts a
     * shot the user cancelled.
     */
    private int current;
    /**
     * True from confirming the start dialog until shooting ends or the user exits; while set, grid
     * taps only show a wait toast.
     */
    private boolean isWorking = false;
    /**
     * Static so getSelectedCameraId can return it without an instance.
     */
    private static int mSelectedCameraId;
    private GridView gridView;
    /**
     * Paths of captured pictures in the order they came back; LoadTask reads it, the full-screen
     * viewer gets it, and onDestroy deletes each entry.
     */
    private ArrayList<String> fileList;
    /**
     * Decoded thumbnails backing SampleAdapter; files that fail to decode add no entry, so this
     * can be shorter than fileList.
     */
    private ArrayList<Bitmap> bitmapList;
    private EditText mEt;
    /**
     * Shared by LoadTask's callbacks: created in onPreExecute and dismissed in onPostExecute or
     * onCancelled.
     */
    ProgressDialog progress;
    private MobileDoctor_Manual_Camera_Rear_Multishot instance;


    String msg = "";

    boolean isMenu = false;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // When handleOnCreate reports the activity is already handled, nothing below runs.
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;

        // Tests excluded for this diag code report NA and close without showing UI.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "[total count] na");
            setGdResult(Defines.ResultType.NA);
            finish();
            return;
        }
        setContentView(R.layout.camera_autotest);
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        // Records PASS and finishes right after the grid is wired up, so this path ends without
        // the start dialog.
        setGdResult(Defines.ResultType.PASS);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one testNext uses to launch the picture-taking activity.
        if (requestCode == 1) {
            String error = null;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String fileName = extras.getString("fileName");
                    // Result code 1 equals RESULT_FIRST_USER and carries an error message, unlike
                    // RESULT_OK (-1) and RESULT_CANCELED (0).
                    if (resultCode == 1) {
                        error = extras.getString("Error");
                    } else {
                        // Wait if the picture was taken less than a second ago
                        long endTime = extras.getLong("endTime");
                        // An endTime of 0 means no timestamp was sent, so no wait. For example,
                        // endTime 5000 and now 5400 gives a one-second sleep on the main thread.
                        if (System.currentTimeMillis() < endTime + 1000 && endTime != 0) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The path is kept whatever the result code, so a cancelled or failed shot
                    // that still returned a name is later shown and deleted.
                    if (fileName != null) {
                        if (fileName.length() > 0) {
                            if (fileList == null) {
                                fileList = new ArrayList<String>();
                            }
                            fileList.add(fileName);
                        }
                    }
                }
            }

            // Chains shots: each successful return starts the next shot until current reaches
            // count.
            if (resultCode == RESULT_OK) {
                testNext();
            } else if (resultCode == RESULT_CANCELED) {
                showExitDialog();
            } else if (resultCode == 1) {
                // Error
                setContentView(R.layout.camera_fail);
                // With no extras, error stays null, so the toast text is whatever Toast shows for
                // null.
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                TextView tv = (TextView) findViewById(R.id.camera_fail_comment);
                tv.setText(getString(R.string.auto_camera_error));
                Button btn_pass = (Button) findViewById(R.id.btn_pass);
                Button btn_fail = (Button) findViewById(R.id.btn_fail);
                Button btn_skip = (Button) findViewById(R.id.btn_skip);
                // The fail layout shows all three verdict buttons, letting the user decide even
                // after a camera error.
                btn_pass.setVisibility(View.VISIBLE);
                btn_fail.setVisibility(View.VISIBLE);
                btn_skip.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public void mOnClick(View v) {
        // Only the three verdict buttons reach the result-sending code below; any other view goes
        // to the base class and returns early.
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] " + mTotalResult);
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] " + mTotalResult);
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        Log.i(TAG, "Continue Camera Rear Test Finish");
        String strResult;
        // Result string is "CameraRearMulti||" followed by pass, fail or skip.
        strResult = "CameraRearMulti||" + mTotalResult;
        sendDiagResult(strResult);
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Deletes every captured picture, then empties and removes the CameraTest folder on
        // external storage.
        if (fileList != null) {
            Iterator<String> itr = fileList.iterator();
            while (itr.hasNext()) {
                String file = itr.next();
                Log.i(TAG, "fileList = " + file);
                new File(file).delete();
            }
        }

        File dir = new File(Environment.getExternalStorageDirectory(), "CameraTest");
        if (dir.exists()) {
            String[] children = dir.list();
            for (String child : children) {
                new File(dir, child).delete();
            }
            dir.delete();
        }

        super.onDestroy();
    }

    public static int getSelectedCameraId() {
        return mSelectedCameraId;
    }

    /**
     * prev_num pre-fills the count field: 3 after an invalid entry, 100 after a too-large one.
     */
    public void showStartDialog(int prev_num)
    {
        AlertDialog.Builder sBuilder = new AlertDialog.Builder(this);

        String[] camera_names = new String[1];
        camera_names[0] = getString(R.string.auto_camera_facing_back);

        //EditText
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.camera_auto_set_count, null);
        TextView textView = (TextView) layout.findViewById(R.id.tvCount);
        mEt = (EditText) layout.findViewById(R.id.etCount);
        textView.setText(getString(R.string.auto_camera_max_cnt));
        mEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEt.setGravity(Gravity.CENTER);
        Editable etext = mEt.getText();
        // Moves the cursor to the end of the field after the text is set, so typing appends to the
        // pre-filled number.
        Selection.setSelection(etext, etext.length());
        mEt.setText(Integer.toString(prev_num));
        mEt.setSelection (mEt.length());

        int numCamera = Camera.getNumberOfCameras();
        // Multishot tests only the rear camera
        mSelectedCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        sBuilder.setTitle(getString(R.string.IDS_CAMERA_SUB_MSHOT_RCAM));
        sBuilder.setView(layout);
        // Not cancelable, so only OK closes it and a count always has to be entered.
        sBuilder.setCancelable(false);

        sBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String number = "";
                try {
                    number = mEt.getText().toString();
                    // Zero or non-numeric input shows a toast and reopens the dialog with 3.
                    // Negative numbers pass this check, and testNext then finishes at once because
                    // current is not below count.
                    count = Integer.parseInt(number);
                    if (count == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_number_limit_take), Toast.LENGTH_SHORT).show();
                        showStartDialog(3);
                    } else {
                        isWorking = true;
                        // isWorking is set before startTest, so grid taps are blocked for the
                        // whole shooting run.
                        startTest();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_number_limit_take), Toast.LENGTH_SHORT).show();
                    showStartDialog(3);
                }
            }
        });

        AlertDialog dialog = sBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }


    private void showExitDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.exit).setMessage(getString(R.string.auto_camera_exit_diagnosis)).setCancelable(false).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choosing exit stops the run; with no pictures the fail screen says no
                        // photo was taken, otherwise the collected ones are loaded.
                        isWorking = false;
                        if (fileList != null) {
                            if (fileList.isEmpty()) {
                                setContentView(R.layout.camera_fail);
                                TextView tv = (TextView) findViewById(R.id.camera_fail_comment);
                                tv.setText(getString(R.string.auto_camera_no_photo));
                                Button btn_pass = (Button) findViewById(R.id.btn_pass);
                                Button btn_fail = (Button) findViewById(R.id.btn_fail);
                                Button btn_skip = (Button) findViewById(R.id.btn_skip);
                                btn_pass.setVisibility(View.VISIBLE);
                                btn_fail.setVisibility(View.VISIBLE);
                                btn_skip.setVisibility(View.VISIBLE);
                            } else {
                                load();
                            }
                        } else {
                            setContentView(R.layout.camera_fail);
                            TextView tv = (TextView) findViewById(R.id.camera_fail_comment);
                            tv.setText(getString(R.string.auto_camera_no_photo));
                            Button btn_pass = (Button) findViewById(R.id.btn_pass);
                            Button btn_fail = (Button) findViewById(R.id.btn_fail);
                            Button btn_skip = (Button) findViewById(R.id.btn_skip);
                            btn_pass.setVisibility(View.VISIBLE);
                            btn_fail.setVisibility(View.VISIBLE);
                            btn_skip.setVisibility(View.VISIBLE);

                        }
                    }
                }).setNegativeButton(R.string.continue_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Continue moves to the next shot; the cancelled one stays counted. With count 3
                // and a cancel at shot 2, this launches shot 3/3.
                testNext();
            }
        }).setCancelable(false).show();
    }

    private void showResultDialog() {
        // msg is appended to the completion message.
        new AlertDialog.Builder(this).setTitle(getString(R.string.auto_camera_complete)).setMessage(getString(R.string.auto_camera_check_image) + msg).setCancelable(false).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // fileList must already exist here.
                        if (fileList.isEmpty()) {
                            setContentView(R.layout.camera_fail);
                            TextView tv = (TextView) findViewById(R.id.camera_fail_comment);
                            tv.setText(getString(R.string.auto_camera_no_photo));
                            Button btn_pass = (Button) findViewById(R.id.btn_pass);
                            Button btn_fail = (Button) findViewById(R.id.btn_fail);
                            Button btn_skip = (Button) findViewById(R.id.btn_skip);
                            btn_pass.setVisibility(View.VISIBLE);
                            btn_fail.setVisibility(View.VISIBLE);
                            btn_skip.setVisibility(View.VISIBLE);
                        } else {
                            load();
                        }
                    }
                }).setNegativeButton(R.string.cancel_test, new DialogInterface.OnClickListener() {
            // Cancel and the back-key cancel listener both show the fail screen with the
            // exit-without-taking message.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setContentView(R.layout.camera_fail);
                TextView tv = (TextView) findViewById(R.id.camera_fail_comment);
                tv.setText(getString(R.string.auto_camera_exit_without_take));
                Button btn_pass = (Button) findViewById(R.id.btn_pass);
                Button btn_fail = (Button) findViewById(R.id.btn_fail);
                Button btn_skip = (Button) findViewById(R.id.btn_skip);
                btn_pass.setVisibility(View.VISIBLE);
                btn_fail.setVisibility(View.VISIBLE);
                btn_skip.setVisibility(View.VISIBLE);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                setContentView(R.layout.camera_fail);
                TextView tv = (TextView) findViewById(R.id.camera_fail_comment);
                tv.setText(getString(R.string.auto_camera_exit_without_take));
                Button btn_pass = (Button) findViewById(R.id.btn_pass);
                Button btn_fail = (Button) findViewById(R.id.btn_fail);
                Button btn_skip = (Button) findViewById(R.id.btn_skip);
                btn_pass.setVisibility(View.VISIBLE);
                btn_fail.setVisibility(View.VISIBLE);
                btn_skip.setVisibility(View.VISIBLE);
            }
        }).show();
    }

    private void startTest() {
        // Counts above 100 reopen the start dialog pre-filled with 100 instead of shooting.
        if (count > 100) {
            Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_warn_max_cnt), Toast.LENGTH_SHORT).show();
            showStartDialog(100);
        } else {
            testNext();
        }
    }

    private void testNext() {
        // Each call starts at most one shot; the next call comes from onActivityResult or the exit
        // dialog's continue button. After count shots it loads the grid instead.
        if (current < count) {
            current++;
            Toast.makeText(MobileDoctor_Manual_Camera_Rear_Multishot.this, getString(R.string.auto_camera_shooting) + " (" + current + "/" + count + ")", Toast.LENGTH_SHORT).show();
            Intent it = new Intent(getApplicationContext(), com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Camera_AutoTakePicture.class);
            // The launched activity gets REAR_CAMERA as its camera type and returns the file name,
            // endTime or error read in onActivityResult.
            it.putExtra("CAMERA_TYPE", "REAR_CAMERA");
            startActivityForResult(it, 1);
        } else {
            isWorking = false;
            load();
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_RCAM), getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_RCAM_GUIDE));
        }
    }

    /**
     * Each call starts a new LoadTask that appends to bitmapList.
     */
    private void load() {
        LoadTask task = new LoadTask();
        task.execute();
    }


    private class LoadTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
            // The dialog is cancelable, and cancelling it cancels the task, which dismisses the
            // dialog through onCancelled.
            progress = new ProgressDialog(MobileDoctor_Manual_Camera_Rear_Multishot.this);
            progress.setMessage(getString(R.string.auto_camera_loading));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    LoadTask.this.cancel(true);
                }
            });
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Log.i(TAG, "doInBackground");
            if (fileList != null) {
                Iterator<String> itr = fileList.iterator();
                while (itr.hasNext()) {
                    String file = itr.next();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the image bounds, so outWidth is known before any
                    // pixels are decoded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file, options);
                    options.inJustDecodeBounds = false;
                    // Subsampling brings the width near 640: a 4000-pixel-wide image gives
                    // ceil(6.25) = 7. BitmapFactory treats values of 1 or less as 1.
                    options.inSampleSize = (int) Math.ceil(options.outWidth / 640.0F);
                    Bitmap b = BitmapFactory.decodeFile(file, options);
                    if (b != null) {
                        // Every thumbnail is forced to 640x480 whatever its aspect ratio, so
                        // images of other proportions are stretched.
                        b = Bitmap.createScaledBitmap(b, 640, 480, false);
                        if (bitmapList == null) {
                            bitmapList = new ArrayList<Bitmap>();
                        }
                        bitmapList.add(b);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(TAG, "onPostExecute");
            progress.dismiss();
            // A fresh adapter over bitmapList replaces any earlier one once decoding ends.
            gridView.setAdapter(new SampleAdapter());
            gridView.invalidateViews();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i(TAG, "onProgressUpdate");
        }

        @Override
        protected void onCancelled() {
            progress.dismiss();
            super.onCancelled();
            Log.i(TAG, "onCancelled");
        }
    }

    public class SampleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads bitmapList directly, so the list must exist when the grid asks for a count.
            return bitmapList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (bitmapList.size() > position) {
                return bitmapList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View where, ViewGroup who) {
            // Reuses the recycled view when given one; new cells are plain ImageViews that keep
            // the bitmap's aspect ratio.
            if (where == null) {
                where = new ImageView(getApplicationContext());
                ((ImageView) where).setAdjustViewBounds(true);
            }
            if (bitmapList.size() > 0) {
                ((ImageView) where).setImageBitmap(bitmapList
                        .get(position));
            }
            return where;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // While shots are still being taken, taps only show a wait message.
        if (isWorking) {
            Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_wait_loading), Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Camera_FullScreenViewer.class);
            // The tapped position is sent as an index into fileList, though grid positions follow
            // bitmapList, which omits files that failed to decode.
            i.putExtra("position", position);
            i.putExtra("fileList", fileList);
            startActivity(i);
        }
    }


    private void setGdResult(Defines.ResultType ret) {
        // Every result is recorded under the "AJ" and "RearContinue" labels with the matching
        // result string.
        GdResultTxt gdTxt = new GdResultTxt("AJ", "RearContinue", Utils.getResultString(ret));
        setResult(ret, new GdResultTxtBuilder(this, Utils.getResultString(ret), getDiagCode(), "", gdTxt));
    }

    @Override
    public void handleGdException(GDBundle gdException) {
        // Any exception bundle from the framework is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int rid) {
        // Ignores the bundle and resource id and records only the result type.
        setGdResult(result);
    }

}
