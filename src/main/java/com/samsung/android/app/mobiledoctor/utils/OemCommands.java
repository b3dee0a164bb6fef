/*
 * Builds small binary request messages as byte arrays, which the caller sends elsewhere. Each
 * builder writes into a DataOutputStream over a ByteArrayOutputStream: a function-tag byte, a tag
 * byte, a two-byte big-endian length, then its data bytes. It then returns the collected bytes.
 * The builders share no mutable state, only constants. Several of those constants are instance
 * fields, so a call needs an OemCommands object. Tags, sub-tags, ids and flags arrive as chars,
 * and only the low 8 bits of each are written.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OemCommands {
    final String LOG_TAG = "OemCommands";
	
	public final char	OEM_SERVM_FUNCTAG = 0x01;
	public final char	OEM_MODEM_GSM = 0x04;
	
	public final char	OEM_SM_PROCESS_KEY_MESSAGE = 0x03;
	public final char	OEM_SM_GET_DISPLAY_DATA_MESSAGE = 0x04;
	
	public final int		OEM_FUNCTION_ID_SVC_MODE = 0x01;
	
	public final int	OEM_SYSDUMP_FUNCTAG = 0x07;
	public final int	OEM_SVC_DIAG_SCAN_MESSAGE = 0x08;
	public final int OEM_MODEM_LOG = 0x12;
	
	public static final char	OEM_SM_QUERY = 0x01;

	public static final char	OEM_SM_ENTER_MODE_MESSAGE = 0x01;
	public static final char	OEM_SM_END_MODE_MESSAGE = 0x02;
	public static final char	OEM_SM_ACTION = 0x00;
	public static final char	OEM_SM_DUMMY = 0x00;
	
	public static final char OEM_SM_TYPE_SUB_ENTER = 0x00;
	public final char OEM_SM_TYPE_SUB_SW_VERSION_ENTER = 0x01;
	public final char OEM_SM_TYPE_SUB_FTA_SW_VERSION_ENTER = 0x02;
	public final static char OEM_SM_TYPE_TEST_MANUAL = 0x01;
	public final static char OEM_SM_TYPE_MONITOR = 0x04;
	public final static char OEM_SM_TYPE_DIAGNOSTIC = 0x0F;

	public static final int QUERY_MODEMLOG_DONE = 1100;
	public static final int QUERY_BANDLOCKING_DONE = 1101;

	public final static int RF_EVENT_TICK = 0x3E9;
	public final static int RF_QUERT_SERVM_DONE = 0x3F0;
	public final static int RF_END_SERVM_DONE = 0x3F1;
    
	public byte[] sendRequestDiagScanMessage() 
	{
		Log.i(LOG_TAG, "oem sendRequestDiagScanMessage");

		// The length counts every byte written, header included: 1+1+2+1+1 = 6. The result is
		// {0x01, 0x08, 0x00, 0x06, 0x04, 0x00}, with writeShort putting 6 out big-endian as 0x00
		// 0x06.
		final int BUFFER_LENGTH = 6;		// FUNCTAG 1 Byte + LENGTH_TAG 1 Byte + TAG 2 Byte + DATA 2 Byte 
		
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos); 

		try 
		{
			dos.writeByte(OEM_SERVM_FUNCTAG);
			dos.writeByte(OEM_SVC_DIAG_SCAN_MESSAGE);	// TAG 
			dos.writeShort(BUFFER_LENGTH);		// Length

        		// Data
			dos.writeByte(OEM_MODEM_GSM);	// [1 byte]
			dos.writeByte(0x00);		// [1 byte]
        
		} catch (IOException e) {
			// The catch only logs, and the method still goes on to return whatever bytes were
			// written.
			Log.i(LOG_TAG, "IOException in getServMQueryData!!!");
		}

		try{
			// toByteArray returns a new array. Any failure here returns null instead, and the
			// finally block closes both streams in either case.
			data = bos.toByteArray();
		}catch(Exception e){
		    return null;
		}finally{
		    try
		    {
			dos.close();
			bos.close();
		    } catch (IOException e){
			Log.i(LOG_TAG, e.getMessage());
		    }
		}
		
		return data;
	}

	public byte[] getServMEnterData(char tag, char sub_tag, char id, char state_flag) 
	{
		// 8 = 1+1+2+4 bytes, giving {0x01, tag, 0x00, 0x08, 0x04, sub_tag, id, state_flag}.
		final int BUFFER_LENGTH = 8;		// FUNCTAG 1 Byte + LENGTH_TAG 1 Byte + TAG 2 Byte + DATA 4 Byte 
		
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos); 

		try 
		{
			dos.writeByte(OEM_SERVM_FUNCTAG);
			dos.writeByte(tag);	// TAG 
			dos.writeShort(BUFFER_LENGTH);		// Length
	        
        		// Data
			dos.writeByte(OEM_MODEM_GSM);	// [1 byte]
			dos.writeByte(sub_tag);		// [1 byte]
			dos.writeByte(id);		// Enter ID [1 byte]
			// writeByte keeps only the low 8 bits of a char, so a value of 0x1234 would go out as
			// 0x34.
			dos.writeByte(state_flag);
        
		} catch (IOException e) {
			Log.i(LOG_TAG, "IOException in getServMQueryData!!!");
		}
		try{
			data = bos.toByteArray();
		}catch(Exception e){
		    return null;
		}finally{
		    try
		    {
			dos.close();
			bos.close();
		    } catch (IOException e){
			Log.i(LOG_TAG, "IOException in toByteArray");
			Log.i(LOG_TAG, e.getMessage());
		    }
		}

		
		return data;
	}

	public byte[] setPressKeyData(char tag, char sub_tag, char keyID) 
	{
		Log.i(LOG_TAG, "Enter setPressKeyData");

		// 7 = 1+1+2+3 bytes, giving {0x01, tag, 0x00, 0x07, 0x04, sub_tag, keyID}.
		final int BUFFER_LENGTH = 7;		// FUNCTAG 1 Byte + LENGTH_TAG 1 Byte + TAG 2 Byte + DATA 3 Byte 
		
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos); 
		
		// sub_tag is joined to the string as a char, so the log shows its character rather than
		// its number.
		Log.i(LOG_TAG, "keycode : "+sub_tag);

		try 
		{
			dos.writeByte(OEM_SERVM_FUNCTAG);
			dos.writeByte(tag);	// TAG 
			dos.writeShort(BUFFER_LENGTH);		// Length
	        
        		// Data
			dos.writeByte(OEM_MODEM_GSM);	// [1 byte]
			dos.writeByte(sub_tag);		// [1 byte]
			dos.writeByte(keyID);		//  key ID [1 byte]
        
		} catch (IOException e) {
			Log.i(LOG_TAG, "IOException in getServMQueryData!!!");
		}

		try{
			data = bos.toByteArray();
		}catch(Exception e){
		    return null;
		}finally{
		    try
		    {
			dos.close();
			bos.close();
		    } catch (IOException e){
			Log.i(LOG_TAG, e.getMessage());
		    }
		}

		Log.i(LOG_TAG, "End setPressKeyData");
		
		return data;
	}

	public byte[] setEndModeData(char tag, char state_flag) 
	{
		Log.i(LOG_TAG, "Enter setEndModeData");

		// 6 = 1+1+2+2 bytes, giving {0x01, tag, 0x00, 0x06, 0x04, state_flag}.
		final int BUFFER_LENGTH = 6;		// FUNCTAG 1 Byte + LENGTH_TAG 1 Byte + TAG 2 Byte + DATA 2 Byte 
		
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos); 

		try 
		{
			dos.writeByte(OEM_SERVM_FUNCTAG);
			dos.writeByte(tag);	// TAG 
			dos.writeShort(BUFFER_LENGTH);		// Length
	        
        		// Data
			dos.writeByte(OEM_MODEM_GSM);	// [1 byte]
			dos.writeByte(state_flag);	// [1 byte]
        
		} catch (IOException e) {
			Log.i(LOG_TAG, "IOException in getServMQueryData!!!");
		}

		try{
			data = bos.toByteArray();
		}catch(Exception e){
		    return null;
		}finally{
		    try
		    {
			dos.close();
			bos.close();
		    } catch (IOException e){
			Log.i(LOG_TAG, e.getMessage());
		    }
		}
		
		Log.i(LOG_TAG, "End sendEnterModeData");
		
		return data;
	}
  
    public byte[] setSysDumpFuncTag() 
    {
    	Log.w(LOG_TAG, "setSysDumpFuncTag");
	    
        // Uses the other function tag, a fixed tag and one zero data byte, giving the 5 bytes
        // {0x07, 0x12, 0x00, 0x05, 0x00}.
        final int BUFFER_LENGTH = 5; // FUNCTAG 1 Byte + LENGTH_TAG 1 Byte + TAG 2 Byte + DATA 1 Byte 
        
        byte[] data = null;
        ByteArrayOutputStream  bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos); 
    
        try 
        {
            dos.writeByte(OEM_SYSDUMP_FUNCTAG);
        	dos.writeByte(OEM_MODEM_LOG);   // TAG 
            dos.writeShort(BUFFER_LENGTH);   // Length
        
    		// Data
        	dos.writeByte(0x00); // [1 byte]        
        } catch (IOException e) {
            Log.i(LOG_TAG, "IOException in setModemLog!!!");
        }
        
        try{
			data = bos.toByteArray();
		}catch(Exception e){
		    return null;
		}finally{
		    try
		    {
			dos.close();
			bos.close();
		    } catch (IOException e){
			Log.i(LOG_TAG, e.getMessage());
		    }
		}
		Log.i(LOG_TAG, "End setSysDumpFuncTag");
		
        return data;
    }
}
