/*
 * Abstract base for cloud-drive backends, with getInstatnce choosing the Google Drive or Dropbox
 * module by name. Public calls each start at most one background thread of their kind, for token
 * refresh, folder lookup or file listing. That thread calls the subclass's abstract hook, reports
 * to the listener on that same worker thread, then clears its field so the next call can run.
 * isAccessToken, cleared by initDrive and unInitDrive and set by requestAccessToken, gates folder,
 * file and delete calls. Downloads run one at a time through an AsyncTask delegating to
 * doAsyncTaskInBackground, and getRequest and postRequest are shared helpers that return parsed
 * JSON.
 */
package com.lorsatec.sdk.cloud.drive;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JswDriveManager implements JswBaseDriveApi {
	
	private static final String TAG = "JswDriveManager";
	
	private volatile ThreadRefreshToken refreshTokenThread = null; 
	private volatile ThreadGetFolder getFolderThread = null;
	private volatile ThreadGetFile getFileThread = null;
	protected DownloadTask downloadTask = null;
	protected volatile boolean isAccessToken = false;
	protected String refreshToken = null;
	protected String accessToken = null;
	protected OnJswDriveListener listener = null;
	
	/**
	 * Called from the worker threads below, where a non-negative return counts as success;
	 * getFolder is expected to fill folderInfo[0] and getFiles to fill list.
	 */
	abstract int getFolder(String folderName,JswDriveFolderInfo[] folderInfo);
	abstract int getFiles(JswDriveFolderInfo folderInfo,List<JswDriveFileInfo> list, long startTime, long endTime);
	abstract void deleteFile(String fileId);
	abstract int refreshToken();
	/**
	 * Runs on the DownloadTask background thread; returning null means success and any non-null
	 * string means failure.
	 */
	abstract String doAsyncTaskInBackground(String filePath,String... params); 

    /**
     * Chooses the backend by case-insensitive name, returning null for any other name; a null
     * bindingDrive throws on equalsIgnoreCase.
     */
    public static JswDriveManager getInstatnce(Context context,String bindingDrive){
    	JswDriveManager inst = null;
    	
    	Log.v(TAG, "bindingDrive = " + bindingDrive);
    	
    	if (bindingDrive.equalsIgnoreCase("GoogleDrive")) {
    		inst = JswGoogleDriveModule.getInstatnce(context);
		}else if (bindingDrive.equalsIgnoreCase("Dropbox")) {
			inst = JswDropboxModule.getInstatnce(context);
		}
    	
        return inst;
    }
	
    /**
     * Checks whether the event time lies within the filter time range (inclusive).
     */
    private boolean isInFilterTimeRange(long eventTime,long filterStartTime, long filterEndTime){
    	boolean isInRange = false;
    	if (eventTime >= filterStartTime && eventTime <= filterEndTime) {
    		isInRange = true;
    	}
    	return isInRange;
    	
    }
	/**
	 * Runs on the calling thread with a fresh client that is shut down in every case. It
	 * decompresses gzip bodies, decodes with the response charset or UTF-8, and returns null on a
	 * network error or a body that is not a JSON object.
	 */
	protected JSONObject getRequest(HttpGet httpGet){
    	
    	HttpClient httpClient = new DefaultHttpClient();
    	
    	JSONObject dataObj = null;
    	
    	String charset = null;
        String googleData = null;
    	try {
			HttpResponse httpResponese = httpClient.execute(httpGet);
			
			charset = EntityUtils.getContentCharSet(httpResponese.getEntity());
		    if (charset == null) {
				charset = "UTF-8";
			}
	        InputStream inputStream = null; 
	        inputStream = AndroidHttpClient.getUngzippedContent(httpResponese.getEntity());
	        
	        InputStreamEntity tmpInputStreamEntity = new InputStreamEntity(inputStream, -1);
	        googleData = EntityUtils.toString(tmpInputStreamEntity, charset);
	        
	        Log.d(TAG, "Responese=" + googleData);
	        
	        try {
				dataObj = new JSONObject(googleData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

    	return dataObj;
    }
    
	@Override
	public synchronized void initDrive(String refreshToken) {
		if (refreshTokenThread == null) {
			isAccessToken = false;
			this.refreshToken = refreshToken;
			refreshTokenThread = new ThreadRefreshToken();
			refreshTokenThread.start();
		}
	}

	@Override
	public void unInitDrive() {
		// Only clears the flag; running threads and any download carry on.
		isAccessToken = false;
	}
	
    /**
     * Parses a title of six underscore-separated numbers, year_month_day_hour_minute_second, as
     * local time. Starting from now with milliseconds cut and the day set to 1 keeps setMonth from
     * rolling into the next month when today's day does not exist in the target month. A title
     * with fewer or non-numeric tokens throws.
     */
    private Date nameToDate(String name){
    	 Date date=new Date();
    	 date.setTime(date.getTime() / 1000 * 1000);
    	 date.setDate(1);
    	 StringTokenizer stringTokenizer = new StringTokenizer(name, "_");
    	 date.setYear(Integer.parseInt(stringTokenizer.nextToken()) - 1900);
    	 date.setMonth(Integer.parseInt(stringTokenizer.nextToken()) - 1);
    	 date.setDate(Integer.parseInt(stringTokenizer.nextToken()));
    	 date.setHours(Integer.parseInt(stringTokenizer.nextToken()));
    	 date.setMinutes(Integer.parseInt(stringTokenizer.nextToken()));
    	 date.setSeconds(Integer.parseInt(stringTokenizer.nextToken()));
    	return date;
    }
    
    /**
     * The drives' OAuth refresh: trades refreshToken for an access token at tokenUrl and keeps it in
     * accessToken (null when refused); 0 when granted, else -1.
     */
    protected int requestAccessToken(String tokenUrl) {
    	HttpPost post = new HttpPost(tokenUrl);
    	JSONObject reply;
    	try {
    		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
    				new BasicNameValuePair("grant_type", "refresh_token"),
    				new BasicNameValuePair("refresh_token", refreshToken)), "UTF-8"));
    		reply = postRequest(post);
    	} catch (UnsupportedEncodingException e) {
    		reply = null;
    	}
    	// A reply without access_token, such as an error object, leaves accessToken null and the
    	// drive unusable until another refresh succeeds.
    	accessToken = reply == null || !reply.has("access_token") ? null : reply.optString("access_token");
    	isAccessToken = accessToken != null;
    	return isAccessToken ? 0 : -1;
    }

    /**
     * Same steps as getRequest, for a POST.
     */
    protected JSONObject postRequest(HttpPost httpPost){
    	
    	HttpClient httpClient = new DefaultHttpClient();
    	
    	JSONObject dataObj = null;
    	
    	String charset = null;
        String googleData = null;
    	try {
			HttpResponse httpResponese = httpClient.execute(httpPost);
			
			charset = EntityUtils.getContentCharSet(httpResponese.getEntity());
		    if (charset == null) {
				charset = "UTF-8";
			}
	        InputStream inputStream = null; 
	        inputStream = AndroidHttpClient.getUngzippedContent(httpResponese.getEntity());
	        
	        InputStreamEntity tmpInputStreamEntity = new InputStreamEntity(inputStream, -1);
	        googleData = EntityUtils.toString(tmpInputStreamEntity, charset);
	        
	        Log.d(TAG, "Responese=" + googleData);
	        
	        try {
				dataObj = new JSONObject(googleData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

    	return dataObj;
    }

	    
	/**
	 * The single active download, tracked in downloadTask; doInBackground delegates to the
	 * subclass, and the progress and result callbacks run on the main thread.
	 */
	protected class DownloadTask  extends AsyncTask<String, Integer, String> {
		private String filename;
		
		public DownloadTask(String filename){
			this.filename = filename;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * An int overload so progress reported during the download reaches onProgressUpdate and
		 * the listener.
		 */
		protected void publishProgress(int progress){
			super.publishProgress(progress);
		}
		
		/**
		 * cancel(true) may interrupt the background work, and the partly written file at filename
		 * is then deleted. A cancelled task does not reach onPostExecute, so stopDownloadFile
		 * clears downloadTask itself.
		 */
		protected void stop(){
			if (!isCancelled()) {
				cancel(true);
				File file = new File(filename);
				
				if (file.exists()) {
					file.delete();
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {
			return doAsyncTaskInBackground(filename, params);
		}
		 
		@Override
		protected void onPostExecute(String result) {
			// A non-null result is a failure reported as -1; a null result is success unless the
			// task was cancelled.
			if (result != null) {
				if (listener != null) {
					listener.OnDownloadFail(-1);
				}
			}else if (!isCancelled()) {
				if (listener != null) {
					listener.OnDownloadFinish(filename);
				}
			}
			
			// Cleared so that startDownloadFile accepts the next download.
			downloadTask = null;

		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (listener != null) {
				listener.OnDownloadProgress(values[0]);
			}
		}
	 }
	   @Override
	public void deleteDriveFile(String fileId) {
		// Without an access token the delete is skipped with no notice to the caller or listener.
		if (isAccessToken) {
			deleteFile(fileId);
		}
	}
	
	@Override
	public synchronized void getDriveFiles(JswDriveFolderInfo folderInfo, long startTime, long endTime) {
		// A request made while a listing runs, or before a token is granted, is dropped with no
		// listener call.
		if (getFileThread != null || !isAccessToken){
			return;
		} else {
			getFileThread = new ThreadGetFile(folderInfo, startTime , endTime);
			getFileThread.start();
		}
		
	}
	
	@Override
	public synchronized void getDriveFolder(String folderName) {
		// Same guard as getDriveFiles, applied to folder lookups.
		if (getFolderThread != null || !isAccessToken){
			return;
		}else {
			getFolderThread = new ThreadGetFolder(folderName);
			getFolderThread.start();
		}
	}
	
	
	@Override
	public void setListener(OnJswDriveListener listener) {
		this.listener = listener;
	}
	
	protected boolean isInRange(JswDriveFileInfo driveFileinfo,long filterStartTime, long filterEndTime) {
		boolean isInRange = false;
		if (driveFileinfo.getType() == JswDriveFileEnum.VIDEO || driveFileinfo.getType() == JswDriveFileEnum.IMAGE) {
			// Subtracting getTimezoneOffset (minutes, positive west of UTC) turns the local-time
			// parse into epoch ms whose UTC fields equal the title's: at UTC+8 the offset is -480,
			// so 8 hours are added back.
			long eventTime = nameToDate(driveFileinfo.getTitle()).getTime() - nameToDate(driveFileinfo.getTitle()).getTimezoneOffset()*60*1000;
			Log.d(TAG, "Event Time is " + eventTime);
			if (isInFilterTimeRange(eventTime, filterStartTime, filterEndTime)) {
				isInRange = true;
			}
			
		}
		return isInRange;
	}
	
	@Override
	public void startDownloadFile(String filePath, JswDriveFileInfo driveFileInfo) {
		if (downloadTask == null) {
			downloadTask = new DownloadTask(filePath);
			// The thread-pool executor lets this download run alongside other AsyncTasks instead
			// of queuing on the default serial executor.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driveFileInfo.getDownloadUrl());
		}
	}
	
	@Override
	public void stopDownloadFile() {
		if (downloadTask != null) {
			downloadTask.stop();
			downloadTask = null;
		}
	}
    
	  /**
	   * Runs the subclass refreshToken, where a non-negative result reports OnInitSuccess;
	   * clearing refreshTokenThread at the end lets initDrive start another refresh.
	   */
	  class ThreadRefreshToken extends Thread{
	        
	        @Override
	        public void run(){
	        	super.run();
	        	Log.d(TAG, "Enter refresh token thread");
	        	int ret = refreshToken();
	        	
	        	if (ret >= 0) {
	        		if (listener!=null) {
						listener.OnInitSuccess();
					}
				} else {
					if (listener!=null) {
						listener.OnInitFail(ret);
					}
				}
	        	
	        	refreshTokenThread = null;
	        	Log.d(TAG, "Leave  refresh token  thread");
	        }
	        
	        /**
	         * Blocks until the thread finishes on its own; it does not interrupt it.
	         */
	        public void stopThread(){
	        	Log.d(TAG, "stoprefreshTokenThread Entry");
	    			try {
		    			if (this.isAlive())
		        		{
		    				try {
								this.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		        		}
					} catch (NullPointerException e) {
					}
	    			
	    			Log.d(TAG, "stopThread Exit");            
	        }
	    }
	  
	  
	  class ThreadGetFolder extends Thread{
	        String folderName = null;
	        public ThreadGetFolder(String folderName){
	            this.folderName = folderName;
	        }

	        @Override
	        public void run(){
	        	super.run();
	        	Log.d(TAG, "Enter getFolder thread");
	        	// A one-element array serves as the out parameter that getFolder fills.
	        	JswDriveFolderInfo[] folderInfo = new JswDriveFolderInfo[1];
	        	int ret = getFolder(folderName, folderInfo);
	        	if (ret >= 0) {
					if (listener != null){
						listener.OnGetFolderSuccess(folderInfo[0]);
					}
				}else{
					if (listener != null){
						listener.OnGetFolderFail(ret);
					}
				}
	        	
	        	getFolderThread = null;
	        	Log.d(TAG, "Leave  getFolder  thread");
	        }
	        
	        public void stopThread(){
	        	Log.d(TAG, "stop getFolder Entry");
	    		try {
	    			if (this.isAlive())
	        		{
	    				try {
							this.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        		}
				} catch (NullPointerException e) {}
	    		
	    		Log.d(TAG, "stop getFolderExit");            
	        }
	    }
	  class ThreadGetFile extends Thread {
		  JswDriveFolderInfo folderInfo;
		  long startTime = 0;
		  long endTime = 0;
		  
		   ThreadGetFile(JswDriveFolderInfo folderInfo, long startTime, long endTime){
		        this.folderInfo = folderInfo;
		        this.startTime = startTime;
		        this.endTime = endTime;
		    }

			@Override
			public void run() {
				super.run();
	        	Log.d(TAG, "Enter getFile thread");
	        	
	        	List<JswDriveFileInfo> filesList = new ArrayList<JswDriveFileInfo>();

				int ret = getFiles(folderInfo,filesList,startTime,endTime);
				
				// An empty list counts as failure even when getFiles succeeded, so OnGetFileFail
				// can receive a non-negative code.
				if (ret >= 0 && !filesList.isEmpty()) {
					if (listener != null) {
						// newest first
						Collections.sort(filesList, new Comparator<JswDriveFileInfo>() {

							// Comparing rhs against lhs sorts by title time in descending order,
							// and both titles are reparsed on every comparison.
							@Override
							public int compare(JswDriveFileInfo lhs,
									JswDriveFileInfo rhs) {
								Long one = nameToDate(rhs.getTitle()).getTime();
								Long two = nameToDate(lhs.getTitle()).getTime();
								return one.compareTo(two);
							}
						});
						listener.OnGetFileSuccess(filesList);
					}
				}else {
					if (listener != null) {
						listener.OnGetFileFail(ret);
					}
				}
				// Cleared last, so getDriveFiles accepts a new request only after the listener has
				// been called.
				getFileThread = null;
				Log.d(TAG, "Leave  getFile  thread");
			}
			public void stopThread(){
	        	Log.d(TAG, "stop getFile Entry");
	    			try {
		    			if (this.isAlive())
		        		{
		    				try {
								this.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		        		}
					} catch (NullPointerException e) {
					}
	    			
	    			Log.d(TAG, "stop getFileExit");            
	        }
			
		}
	 
}
