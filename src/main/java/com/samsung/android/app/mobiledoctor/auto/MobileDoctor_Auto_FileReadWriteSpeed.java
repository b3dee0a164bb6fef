package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Measures four storage throughput figures under /FSNT/Work on external storage and grades them
 * against fixed minimums in MB/s.
 */
public class MobileDoctor_Auto_FileReadWriteSpeed extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_FileReadWriteSpeed";
    private Nand_Info mNandInfo = null;
    public static class Nand_Info{
        public String mSequentialWrite  =  null;
        public String mSequentialRead   = null;
        public String mRandomWrite      = null;
        public String mRandomRead       = null;
        public String mResult           = null;

        public Nand_Info(String SequentialWrite, String SequentialRead, String RandomWrite, String RandomRead){
            mSequentialWrite = SequentialWrite;
            mSequentialRead = SequentialRead;
            mRandomWrite = RandomWrite;
            mRandomRead = RandomRead;
        }

        public void SetResult (String SetResult){
            this.mResult = SetResult;
        }
    }

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"startDiagnosis");

        // The four passes move about a gigabyte in total, so the work runs on its own thread.
        Thread sThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // An IOException leaves result_msg empty, so SendResult gets an empty string and
                // the count log takes the pass branch, since no "fail" is present.
                String result_msg = "";
                try {
                    result_msg = getSdet_NandScore();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i(TAG,"Result : " + result_msg);
                SendResult(result_msg);

                if(result_msg.contains("fail")) {
                    setGdResult(Defines.ResultType.FAIL);
                    Log.i(TAG,"[total count] fail");
                }else{
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG,"[total count] pass");
                }

            }
        });
        sThread.start();
    }


    /*
 Nand Scoring을 위한 SDET 참고 사항
 1. 외부저장공간을 이용하므로 테스트 대상이 이전에 사용자에 의해 사용되어져 저장공간의 상태가 Get Best인 경우 Get Worst의 상태가 반영되기 어려울 수 있음
    즉, 외부저장공간을 사용하므로써 발생할 수 있는 문제
 2. SDET에서 측정한 값은 커맨드 4개 값을 문자열로 합친 것. (String Nand_Value)
 */

    private String getSdet_NandScore() throws IOException {
        String command="";
        String Nand_Value="";
        String FlashScore="pass";

        String SdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File path = new File(SdcardPath + "/FSNT");

        // mkdir creates one level only, so FSNT has to exist before Work can be made inside it.
        if(!path.exists())
            new File(SdcardPath + "/FSNT").mkdir();

        path = new File(SdcardPath + "/FSNT/Work/");
        if(!path.exists())
            new File(SdcardPath + "/FSNT/Work/").mkdir();

        // Order matters: each write pass creates the file that the read pass with the same seq
        // flag opens in "r" mode. A read run before its write would open a missing file.
        command = Measure(2, true); //Sequential Write
        Nand_Value += command;
        // -> 연속 쓰기
        command = Measure(1, true); //Sequential Read
        Nand_Value += command;
        // -> 연속 읽기
        command = Measure(2, false); //Random Write
        Nand_Value += command;
        // -> 랜덤 쓰기
        command = Measure(1, false); //Random Read
        Nand_Value += command;
        // -> 랜덤 읽기


        Log.i(TAG, "getSdet_NandScore()  : " + Nand_Value);

        // Each Measure line ends in "\r\n", so the array holds one entry per pass in the order
        // above. The text after the first ':' is the speed, for example "12.34MB/s".
        String[] NandArr = Nand_Value.split("\r\n");

        // mNandInfo Create
        mNandInfo =
                new Nand_Info(NandArr[0].split(":")[1].trim(),
                        NandArr[1].split(":")[1].trim(),
                        NandArr[2].split(":")[1].trim(),
                        NandArr[3].split(":")[1].trim());

        // Write Speed Information parsing and determine result

        float SequintialWrite = Float.parseFloat(mNandInfo.mSequentialWrite.split("MB")[0]);
        // Example: "Sequential_Read speed : 45.6MB/s" gives "45.6MB/s" after the ':' split and
        // trim, then "45.6" before "MB".
        float SequintialRead = Float.parseFloat(mNandInfo.mSequentialRead.split("MB")[0]);
        float RandomWrite = Float.parseFloat(mNandInfo.mRandomWrite.split("MB")[0]);
        float RandomRead = Float.parseFloat(mNandInfo.mRandomRead.split("MB")[0]);

        // All four speeds must be strictly above their limits. A value equal to a limit fails.
        if(SequintialWrite > 5
                && SequintialRead > 30
                && RandomWrite > 2
                && RandomRead > 30)
            FlashScore = "pass";
        else
            FlashScore = "fail";

        // For example "Nandio||pass&&12.3MB/s&&45.6MB/s&&3.1MB/s&&40.2MB/s", in write, read,
        // random write, random read order.
        return "Nandio" + "||" + FlashScore + "&&" + mNandInfo.mSequentialWrite + "&&" + mNandInfo.mSequentialRead + "&&" + mNandInfo.mRandomWrite + "&&" + mNandInfo.mRandomRead;

    }

    /**
     * rw == 1 reads and any other value writes. seq picks linear or random offsets. Times one 250
     * MB pass in 1 KB blocks and returns "<Sequential_|Random_><Read|Write> speed : x.xxMB/s\r\n".
     */
    private String Measure(int rw, boolean seq){
        String read_write_mode = "";
        String seq_rand = "";
        String name = "";
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        long startTime[] = new long[2];
        long endTime[] = new long[2];
        byte buf[] = new byte[1024];
        int block_size = 1024;
        long pos = 0; //시작 포인터 위치 (처음 위치)
        int size = 1024*1024*250; //최종 250MB까지 채워봅니다.
        double tempSpeed = 0; //테스트 MB/s (x100)
        //RandomAccessFile: 파일 입출력을 위한 클래스
        RandomAccessFile raf;
        //rw 1: 읽기 / 그 외: 쓰기
        //현재 상태가 write 모드 일 경우, 새로운 파일을 생성합니다.
        if(rw != 1) {
            read_write_mode = "rw";
        } else { //read
            read_write_mode = "r";
        }
        //시퀀셜과 렌덤을 구분하기 위해서 파일명 구분
        if(seq) {
            seq_rand = "Sequential_";
        } else {
            seq_rand = "Random_";
        }
        // size / 1024 is 256000, so the passes share two files, Sequential_256000KB.txt and
        // Random_256000KB.txt.
        name = seq_rand + (size / 1024) + "KB.txt";
        //현재 시작한 시간 측정
        startTime[0] = System.currentTimeMillis();
        try {
            // "rw" creates the file when it is missing. "r" throws FileNotFoundException instead,
            // which is caught below and reported as a speed of zero.
            raf = new RandomAccessFile(dir + "/FSNT/Work/" + name, read_write_mode);
            //파일을 블록 단위로 접근합니다.
            for(int i=0; i<size; i+=block_size) {
                try {
                    raf.seek(pos); //포인터를 옮깁니다.
                    //rw 일 경우 쓰기, read 일 경우 읽기로 테스트합니다.
                    if(rw == 1) {
                        raf.read(buf, 0, block_size); //읽기
                    } else {
                        raf.write(buf, 0, block_size);
                    }
                    if(seq) {
                        //순차적 접근 테스트는 이어서 계속합니다.
                        pos += block_size;
                    } else {
                        //렌덤 접근 테스트는 블록마다 위치를 바꾸어 줍니다.
                        pos = (int)(size * Math.random()) ;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return seq_rand + (rw == 1 ? "Read" : "Write") + " speed : 0.0MB/s\r\n";
        } catch (IOException e) {
            e.printStackTrace();
        }
        //end 시간 측정
        endTime[0] = System.currentTimeMillis();
        //총 시간 및 속도 측정
        tempSpeed = (size/(1024.0*1024.0))/((endTime[0]-startTime[0])/1000.0) * 100;
        Log.v(TAG, "startTime: " + startTime[0]);
        Log.v(TAG, "endTime: " + endTime[0]);
        Log.v(TAG, "tempSpeed, " + read_write_mode + " :" + Math.round(tempSpeed)/100.0 + " MB/s");


        String seq_rand_rw = "";
        if(rw == 1) {
            seq_rand_rw = seq_rand + "Read speed : ";
        } else {
            seq_rand_rw = seq_rand + "Write speed : ";
        }

        return seq_rand_rw + (Math.round(tempSpeed)/100.0) + "MB/s\r\n";
    }
    /**
     * Does nothing in this class, so the measured message goes nowhere unless a subclass overrides
     * it.
     */
    protected void SendResult(String result_msg){}

    @Override
    public void handleGdException(GDBundle bundle) {
        // Always NA status not allowed between starting and stopping a diagnosis
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorcode) {
        setGdResult(type);
    }

    /**
     * Both code fields are "UN". Only the result type varies.
     */
    private void setGdResult(Defines.ResultType result){
        GdResultTxt grt = new GdResultTxt("UN", "UN", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", grt));
    }
}
