/*
 * Wraps a native audio library for an audio test tool: it records the microphone to AMR files,
 * plays them back, reads levels, and uploads or downloads MMP settings. configAudioTestMode should
 * run first, because it sets the Android audio mode and fills the static output device, input
 * device and AEC fields that startRec, stopRec, startPlay and stopPlay pass to ZmfAudio.
 * SaveAudioMode stores a matching set of labels for a test mode through the native store. Enum
 * values reach native code as ordinals, so their order is part of that contract. getAmrDuration
 * estimates a recording's length by walking its frame headers.
 */
package com.cyvabex.cloud.mdm;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.cyvabex.cloud.zmf.ZmfAudio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class Mdm {
	
	/**
	 * Test presets handled by configAudioTestMode and SaveAudioMode; the REMOTE preset takes its
	 * settings from the native remote section instead of fixed values.
	 */
	public enum AUDIO_TEST_MODE
	{
		AUDIO_TEST_MODE_DEFAULT,
		AUDIO_TEST_MODE1,
		AUDIO_TEST_MODE2,
		AUDIO_TEST_MODE3,
		AUDIO_TEST_MODE4,
		AUDIO_TEST_MODE5,
		AUDIO_TEST_MODE6,
		AUDIO_TEST_MODE7,
		AUDIO_TEST_MODE8,
		
		AUDIO_TEST_MODE_REMOTE,
	};
	
    /**
     * Passed to native recording and playback by ordinal, so inserting or reordering constants
     * changes the numbers native code receives; this class only uses the AMR entry.
     */
    public enum EN_MME_FILE_TYPE
    {
        EN_MME_FILE_UNKNOW,
        EN_MME_FILE_PCM,
        EN_MME_FILE_WAV,
        EN_MME_FILE_WAV_PCM,
        EN_MME_FILE_WAV_PCM_32K,
        EN_MME_FILE_WAV_PCMU,
        EN_MME_FILE_WAV_PCMA,
        EN_MME_FILE_ILBC,
        EN_MME_FILE_AMR,
        EN_MME_FILE_OPUS,
        //Video
        EN_MME_FILE_AVI,
        EN_MME_FILE_AVI_VP8,
        EN_MME_FILE_AVI_I420,
        EN_MME_FILE_AVI_H264,
        
    };

    /**
     * Sent to DspSetAecMode by ordinal; startRec only uses the SDE and OS entries.
     */
    public enum AEC_TYPE
    {
        AEC_DEFAULT,
        AEC_OS,
        AEC_AES,
        AEC_FDE,
        AEC_SDE,
    };

	/**
	 * Ordinals select a settings section in the native calls ending in ByType; only the remote
	 * section is used here.
	 */
	public enum EN_MDM_PROV_SECTION
	{
		EN_MDM_MMP_LOCAL,
		EN_MDM_MMP_REMOTE,
		EN_MDM_MMP_TOPTEN,
		EN_MDM_PROV_GENERAL,
		EN_MDM_MMP_MANUAL,
	};

        /**
         * Output device name passed to ZmfAudio by startPlay and stopPlay; it stays null until
         * configAudioTestMode sets it.
         */
        public static String sAudioOutputId;
        /**
         * Input device name used by startRec and stopRec, also set only by configAudioTestMode.
         */
        public static String sAudioInputId;
        /**
         * In startRec, 0 selects the SDE echo canceller and any other value the OS one; it is also
         * passed to ZmfAudio.inputStart.
         */
        public static int iAecMode;
        
    
    public static boolean bRecStop;
	
    static {
        // A failed load is only logged, so the class still initializes and each native method then
        // throws UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("mdm");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
             android.util.Log.e("mdm","loadLibrary failed!");
        }
    }

    public static native int DspSetAecEnable(boolean bEnalbe);
    public static native int DspSetAecMode(int iMode);

    public static native int SetAudioEffect(int iEffect);

    public static native int AnGetMaxVol();

    public static native float GetScore();
    public static native boolean GetOsAgc();
    public static native boolean GetOsAec();
    public static native long SpkGetLv();
    public static native long MicGetLv();
    public static native int  RecMicStart(String sFileName, int iFileType);
    public static native int RecMicStop();

    public static native int RecPlayStart(String sFileName, int iFileType,int iRepeatCount,int iTimeOffset);
    public static native int RecPlayStop();

    public static native int AnGetBitrateMode();
    public static native int AnSetBitrateMode(int iMode);
    public static native int AnSetResolution(int iWidth,int iHeight);

    public static native int SetMdmServerAddr(String sServerIp, int iServerPort);
    public static native String GetMdmServerIp();
    public static native int GetMdmServerPort();

    public static native int GetAndroidAudioMode();
    public static native String GetAndroidAudioOutputDevice();
    public static native String GetAndroidAudioInputDevice();
    public static native int SaveAudioMode(String un1, String un2, String un3, String un4);

    public static native int GetMmpVersion();
    

    public static native int NativeUploadMmp(String sFileName);
    public static native int NativeDownloadMmp();
    public static String sWorkDir;

    public static native int GetAndroidAudioModeByType(int iType);
    public static native String GetAndroidAudioOutputDeviceByType(int iType);
    public static native String GetAndroidAudioInputDeviceByType(int iType);
    
    /**
     * Starts the upload on a new thread and returns 0 at once, so the caller never sees the native
     * result; each call starts another thread.
     */
    public static int UploadMmp(String  sFileName)
    {
    	UploadMmpThread NetTest = new UploadMmpThread(sFileName);
        NetTest.start();
        return 0;
    }
    
    /**
     * Same pattern as UploadMmp: returns 0 before the native download has run.
     */
    public static int DownloadMmp()
    {
    	DownloadMmpThread NetTest = new DownloadMmpThread();
        NetTest.start();
        return 0;
    }

	// Saves the audio mode, output, input and AEC settings that configAudioTestMode applies for the given mode
	public static boolean SaveAudioMode(AUDIO_TEST_MODE param)
	{
		switch(param)
		{
		case AUDIO_TEST_MODE_DEFAULT:
			// Platforms newer than KITKAT take this branch by API level. Older release strings are
			// compared character by character, so "4.4.4" also takes it.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || Build.VERSION.RELEASE.compareTo("4.4.2") >= 0)
			{
				SaveAudioMode("SYS", "SYS", "VoIP", "SDE");
			}
			else if(Build.VERSION.RELEASE.compareTo("4.2") >= 0)
			{
				SaveAudioMode("VoIP", "SYS", "VoIP", "SDE");
			}
			else
			{
				SaveAudioMode("SYS", "SYS", "SYS", "SDE");
			}
			break;
		// AUDIO_TEST_MODE1 has no case here and falls to default, saving SYS, SYS, SYS, SDE.
		case AUDIO_TEST_MODE2:
			SaveAudioMode("SYS", "SYS", "SYS", "OS");
			break;
		case AUDIO_TEST_MODE3:
			SaveAudioMode("SYS", "SYS", "VoIP", "SDE");
			break;
		case AUDIO_TEST_MODE4:
			SaveAudioMode("SYS", "SYS", "VoIP", "OS");
			break;
		case AUDIO_TEST_MODE5:
			SaveAudioMode("VoIP", "SYS", "SYS", "SDE");
			break;
		case AUDIO_TEST_MODE6:
			SaveAudioMode("VoIP", "SYS", "SYS", "OS");
			break;
		case AUDIO_TEST_MODE7:
			SaveAudioMode("VoIP", "MUSIC", "VoIP", "SDE");
			break;
		case AUDIO_TEST_MODE8:
			SaveAudioMode("VoIP", "SYS", "VoIP", "OS");
			break;
		case AUDIO_TEST_MODE_REMOTE:
			// Turns the remote section into labels: audio mode 3 becomes VoIP and anything else
			// SYS, STREAM_MUSIC output becomes MUSIC, VOICE_COMMUNICATION input becomes VoIP, and
			// a true GetOsAec picks OS. For example mode 0, STREAM_VOICE_CALL, MIC and false give
			// SYS, SYS, SYS, SDE.
			int mmp_audio_mode = GetAndroidAudioModeByType(EN_MDM_PROV_SECTION.EN_MDM_MMP_REMOTE.ordinal());
			String mmp_out_device = GetAndroidAudioOutputDeviceByType(EN_MDM_PROV_SECTION.EN_MDM_MMP_REMOTE.ordinal());
			String mmp_in_device = GetAndroidAudioInputDeviceByType(EN_MDM_PROV_SECTION.EN_MDM_MMP_REMOTE.ordinal());

			String mode = mmp_audio_mode == 3 ? "VoIP" : "SYS";
			String outDevice = mmp_out_device.equals("STREAM_MUSIC") ? "MUSIC" : "SYS";
			String inDevice = mmp_in_device.equals("VOICE_COMMUNICATION") ? "VoIP" : "SYS";
			String aec = GetOsAec() ? "OS" : "SDE";
			SaveAudioMode(mode, outDevice, inDevice, aec);
			break;
		default:
			SaveAudioMode("SYS", "SYS", "SYS", "SDE");
			break;
		}
		// Returns true whatever the native save returned.
		return true;
	}

	public static void configAudioTestMode(AUDIO_TEST_MODE param, Context my_context)
	{
		// These locals matter only in the REMOTE case, which overwrites all of them before use.
		int mmp_audio_mode = 0;
		String mmp_out_device = "";
		String mmp_in_device = "";
		boolean mmp_os_aec = true;
		// my_context is dereferenced here, so it must not be null.
		AudioManager am = (AudioManager) my_context.getSystemService(Context.AUDIO_SERVICE);
		
		switch(param)
		{
		case AUDIO_TEST_MODE_DEFAULT:
			// Uses the same version test as SaveAudioMode, so both pick the matching branch; the
			// three branches differ only in audio mode and input device.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || Build.VERSION.RELEASE.compareTo("4.4.2") >= 0)
			{
				am.setMode(AudioManager.MODE_NORMAL);
				sAudioOutputId = "STREAM_VOICE_CALL";
				sAudioInputId = "VOICE_COMMUNICATION";
				iAecMode = 0;
			}
			else if(Build.VERSION.RELEASE.compareTo("4.2") >= 0)
			{
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				sAudioOutputId = "STREAM_VOICE_CALL";
				sAudioInputId = "VOICE_COMMUNICATION";
				iAecMode = 0;
			}
			else
			{
				am.setMode(AudioManager.MODE_NORMAL);
				sAudioOutputId = "STREAM_VOICE_CALL";
				sAudioInputId = "MIC";
				iAecMode = 0;
			}
			break;
            case AUDIO_TEST_MODE1:
                am.setMode(AudioManager.MODE_NORMAL);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "MIC";
                iAecMode = 0;
                break;
            case AUDIO_TEST_MODE2:
                am.setMode(AudioManager.MODE_NORMAL);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "MIC";
                iAecMode = 1;
                break;
            case AUDIO_TEST_MODE3:
                am.setMode(AudioManager.MODE_NORMAL);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "VOICE_COMMUNICATION";
                iAecMode = 0;
                break;
            case AUDIO_TEST_MODE4:
                am.setMode(AudioManager.MODE_NORMAL);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "VOICE_COMMUNICATION";
                iAecMode = 1;
                break;
            case AUDIO_TEST_MODE5:
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "MIC";
                iAecMode = 0;
                break;
            case AUDIO_TEST_MODE6:
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "MIC";
                iAecMode = 1;
                break;
            case AUDIO_TEST_MODE7:
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                sAudioOutputId = "STREAM_MUSIC";
                sAudioInputId = "VOICE_COMMUNICATION";
                iAecMode = 0;
                break;
            case AUDIO_TEST_MODE8:
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                sAudioOutputId = "STREAM_VOICE_CALL";
                sAudioInputId = "VOICE_COMMUNICATION";
                iAecMode = 1;
                break;
			
		case AUDIO_TEST_MODE_REMOTE:
			 
				// The remote values are read from native code on every call, not cached.
				mmp_audio_mode = GetAndroidAudioModeByType(EN_MDM_PROV_SECTION.EN_MDM_MMP_REMOTE.ordinal());
			 
				mmp_out_device = GetAndroidAudioOutputDeviceByType(EN_MDM_PROV_SECTION.EN_MDM_MMP_REMOTE.ordinal());
			 
				mmp_in_device = GetAndroidAudioInputDeviceByType(EN_MDM_PROV_SECTION.EN_MDM_MMP_REMOTE.ordinal());
		    
			
			// Mode values other than 0 and 3 leave the current audio mode untouched; 0 and 3 match
			// the values of MODE_NORMAL and MODE_IN_COMMUNICATION.
			if(mmp_audio_mode == 0)
			{
				am.setMode(AudioManager.MODE_NORMAL);
			}
			else if(mmp_audio_mode == 3)
			{
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			
			// An unrecognized device name keeps whatever output id an earlier call left, which is
			// null if none ran.
			if(mmp_out_device.equals("STREAM_VOICE_CALL"))
			{
				sAudioOutputId = "STREAM_VOICE_CALL";
			}
			else if(mmp_out_device.equals("STREAM_MUSIC"))
			{
				sAudioOutputId = "STREAM_MUSIC";
			}
			
			// Same rule for the input id: unknown names leave it unchanged.
			if(mmp_in_device.equals("VOICE_COMMUNICATION"))
			{
				sAudioInputId = "VOICE_COMMUNICATION";
			}	
			else if(mmp_in_device.equals("MIC"))	
			{
				sAudioInputId = "MIC";
			}
		    
			 
			        mmp_os_aec = GetOsAec();
			 			    
		    // OS echo cancellation maps to 1 and otherwise 0, the same coding the fixed presets
		    // use.
		    if(mmp_os_aec==true)
		    {
		        iAecMode = 1;
		    }
			    else
			    {
			        iAecMode = 0;
			    }
			
			
			break;
		}
		// Every preset, including REMOTE, ends with the speakerphone turned on.
		am.setSpeakerphoneOn(true);
	}
	
	/**
	 * Both level getters forward the native value without change.
	 */
	public static long getMicLevel()
	{
        return MicGetLv();
	}

    public static long getSpeakerLevel()
    {
        return SpkGetLv();
    }
	
	public static void startRec(String sFilename)
	{
        // Opens capture on the input chosen by configAudioTestMode, then enables the DSP echo
        // canceller and maps iAecMode 0 to AEC_SDE and any other value to AEC_OS.
        ZmfAudio.inputStart(sAudioInputId, 16000, 1, iAecMode, -1);
        
        DspSetAecEnable(true);
       
        if(iAecMode == 0)
        {
            DspSetAecMode(AEC_TYPE.AEC_SDE.ordinal());
        }
        else
        {
            DspSetAecMode(AEC_TYPE.AEC_OS.ordinal());
        }


        // Records as AMR, the format startPlay and getAmrDuration use; a nonzero result is only
        // logged and the input started above stays open.
        if(RecMicStart(sFilename, EN_MME_FILE_TYPE.EN_MME_FILE_AMR.ordinal()) != 0)
        {
            android.util.Log.e("sample","startRecordFailed!");
        }
	}
	
	public static void stopRec()
	{
        // Stops in the reverse order of startRec: the native recorder first, then the input
        // device.
        RecMicStop();
        ZmfAudio.inputStop(sAudioInputId);
	}

    public static void startPlay(String sFilename, int iRepeatCount)
    {
        // The file is read as AMR from offset 0 and the native result is ignored; the output
        // device is opened only after playback is set up.
        RecPlayStart(sFilename, EN_MME_FILE_TYPE.EN_MME_FILE_AMR.ordinal(),iRepeatCount,0);
        
        ZmfAudio.outputStart(sAudioOutputId, 16000, 1);
    }

    public static void stopPlay()
    {
        // Uses the current sAudioOutputId, so changing it between startPlay and stopPlay would
        // stop a different device than the one started.
        RecPlayStop();
        ZmfAudio.outputStop(sAudioOutputId);
    }

    /**
     * Estimates the length of an AMR file by counting frames; IOException from opening or reading
     * passes to the caller, and the finally block closes the file either way.
     */
    public static long getAmrDuration(File file) throws IOException {
        long duration = -1;
        // Indexed by the 4-bit frame type; each entry plus one header byte is how far pos moves to
        // the next frame. Sixteen entries cover every index the mask can give.
        int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0,
                0, 0 };
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            long length = file.length();// 文件的长度
            // Scanning starts past the 6-byte file header.
            int pos = 6;// 设置初始位置
            int frameCount = 0;// 初始帧数
            int packedPos = -1;
            /////////////////////////////////////////////////////
            byte[] datas = new byte[1];//初始数据值
            // Each step reads one header byte and jumps past that frame. If the position lands
            // exactly on the file length, the read fails and only the counted frames are used.
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    // A short read before the end sets a base of (length - 6) / 650 before frames
                    // are added; for a 6506-byte file that base is 10.
                    duration = pos < length ? ((length - 6) / 650) : 0;
                    break;
                }
                // Takes bits 3 to 6 of the header byte: for 0x3C, (0x3C >> 3) & 0x0F is 7, so pos
                // advances by packedSize[7] + 1. The mask also drops sign bits that >> copies from
                // a negative byte.
                packedPos = (datas[0] >> 3) & 0x0F;// 帧类型
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }

            /////////////////////////////////////////////////////
            duration += frameCount * 20;// 帧数*20
        } finally {
                if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }

        // Includes 20 for each counted frame, added after the loop.
        return duration;
        }
}
