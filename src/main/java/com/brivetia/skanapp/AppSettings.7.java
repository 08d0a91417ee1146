package com.brivetia.skanapp;
import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AppSettings extends FileObserver {
	
	public static final String TEMP_DIR = "SkanApp/Temp";
	public static final String CONTENT_DIR = "SkanApp/Content";
	public static final String CONFIG_DIR = "SkanApp/Config";
	public static final String PDF_DIR = "SkanApp/PDF";
	
	private String configDir;
    private String cloudParcelDir;
    private String audioDir;
    private String computerDirectory;
    private String downloadDirectory;
    private static String logTag = "CloudTransferObserver_" + (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date());
    
    private static String currentFolder = null;
    private static Hashtable<String, Integer> cloudCountCache = new Hashtable<String, Integer>();
    
    public volatile int enabledThreads = 0;
    
    private static final Object LOCK2 = new Object();
    
    // Waits until the second changes so that no two calls return the same timestamp.
    private static String generateUniqueTimestamp()
    {
    	String timestamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
    	while (currentFolder != null && currentFolder.equals(timestamp)) {
    		timestamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
    	}
    	currentFolder = timestamp;
    	return timestamp;
    }
    
    static class Outcome {
    	public boolean enabled;
        public String message;
        public boolean retry;

        public Outcome(boolean enabled, String message, boolean retry) {
            this.enabled = enabled;
            this.message = message;
            this.retry = retry;
        }
    }
	
    
    private boolean processClosedGroupFile(String filename) {
    	synchronized (LOCK2) {
    		MainActivity.setBusyFlag(64, true);
    		BufferedReader br = null;
    		String line;
    		try {
    			File groupFile = new File(filename);
    			if (groupFile.exists()) {
    				String basename = groupFile.getName();
    				int groupId = Integer.parseInt(basename.substring(0, basename.lastIndexOf(".cg")));
    				br = new BufferedReader(new FileReader(groupFile));
    				StringBuilder sb = new StringBuilder();
    				while ((line = br.readLine()) != null) {
    					sb.append(line);
    				}
    				String json = sb.toString();
    				String[] messages = json.split("\\" + MainActivity.sectionSeparator);
                    if (messages != null && messages.length > 0)
                    {
    					String filenameList = messages[0];
    					String items = messages[1];
    					String account = "";
    					String computerOption = "";
                        String computerTarget = "";
                        String ubuntuOption = "";
                        String ubuntuTarget = "";
                        String concatExtra = "";
                        String timeStamp = "";
                        HashMap<DestinationType, Integer> destinationsMap = new HashMap<DestinationType, Integer>();
                        String[] eachDestination = items.split("\\" + MainActivity.destinationSeparator);
                        if (eachDestination != null && eachDestination.length > 0) {
                        	for (String item : items.split("\\" + MainActivity.destinationSeparator)) {
                        		if (item.isEmpty()) continue;
                                String[] values = item.split(MainActivity.valueSeparator);
                                if (values == null || values.length < 2) continue;
                                DestinationType destType = DestinationType.fromValue(Integer.parseInt(values[0], 16));
                                if (destType == DestinationType.Timestamp) {
                                	timeStamp = values[1];
                                }
                                else if (destType == DestinationType.Computer) {
                                	String[] computerFields = values[1].split(MainActivity.fieldSeparator);
                                    int computerFlags = Integer.parseInt(computerFields[0], 16);
                                    if ((computerFlags & 1) > 0) {
                                    	if (computerFields.length > 3) {
                                    		destinationsMap.put(destType, computerFlags);
                                    		account = computerFields[1];
                                    		computerOption = computerFields[2];
                                    		computerTarget = computerFields[3];
                                    	}
                                    }
                                }
                                else if (destType == DestinationType.Ubuntu) {
                                	String databaseInfo = values[1];
                                	List<String> chunks = new ArrayList<String>();
                                	int start = 0;
                                    for (int i = 0; i < databaseInfo.length(); ++i) {
                                        if (databaseInfo.charAt(i) == MainActivity.fieldSeparator.charAt(0)) {
                                            chunks.add(databaseInfo.substring(start, i));
                                            start = i + 1;
                                        }
                                    }
                                    chunks.add(databaseInfo.substring(start));
                                    if (chunks.size() > 0) {
                                        int dbFlags = Integer.parseInt(chunks.get(0), 16);
                                        if ((dbFlags & 1) > 0) {
                                            if (chunks.size() > 3) {
                                            	destinationsMap.put(destType, dbFlags);
                                            	account = chunks.get(1);
                                            	ubuntuOption = chunks.get(2);
                                            	ubuntuTarget = chunks.get(3);
                                            }
                                        }
                                    }
                                }
                                else if (destType == DestinationType.Extra) {
                                	concatExtra = values[1];
                                }
                                else {
                                	int flags = Integer.parseInt(values[1], 16);
                                    if ((flags & 1) > 0) {
                                    	destinationsMap.put(destType, flags);
                                    }
                                }
                        	}
                        	if (destinationsMap.size() > 0) {
                        		if (createDestinationCloudParcels(groupId, timeStamp, filenameList, account, computerOption, computerTarget, ubuntuOption, ubuntuTarget, concatExtra, destinationsMap) != 0) {
                        			for (String imageFile : getGroupJpegPaths(groupId, false)) {
                        				File jpegFile = new File(imageFile);                        				
                        				String thumbFile = String.format("%s%s%s%s%s%s", MainActivity.getStoragePath(TEMP_DIR), File.separator, ".thumbnails", File.separator, jpegFile.getName(), ".thumb");                                    
                        				deleteWithRetry(jpegFile);
                        				File bitmapFile = new File(thumbFile);
                        				if (bitmapFile.exists()) {
                        					deleteWithRetry(bitmapFile);
                        				}
                        			}
                        			deleteWithRetry(new File(filename));
                        			cloudCountCache.remove(filename);
                        			updateDestination(DestinationType.None);
                        			return true;
                        		}
                        		// The group file is deleted as soon as one destination parcel exists.
                        		boolean parcelCreated = false;
                        		if (destinationsMap.containsKey(DestinationType.Smartphone)) {
                        			File parcelFile = getCloudParcelFile(DestinationType.Smartphone, timeStamp);
                        			Log.e(logTag, parcelFile.getAbsolutePath());
                        			if (parcelFile.exists()) {
                        				if (groupFile.exists()) {
                        					deleteWithRetry(new File(filename));
                        				}
                        				parcelCreated = true;
                        			}
                        		}
                        		if (destinationsMap.containsKey(DestinationType.SDCard) && getCloudParcelFile(DestinationType.SDCard, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (destinationsMap.containsKey(DestinationType.Email) && getCloudParcelFile(DestinationType.Email, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (destinationsMap.containsKey(DestinationType.Computer) && getCloudParcelFile(DestinationType.Computer, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (destinationsMap.containsKey(DestinationType.Ubuntu) && getCloudParcelFile(DestinationType.Ubuntu, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (parcelCreated) {
                        			return true;
                        		} else {
                        			addDebugLog(String.format("doRawClosedGroup. Failed createDestinationCloudParcels groupId:%d timeStamp:%s", groupId, timeStamp), true);
                        			return false;
                        		}
                        	} else {
                        		deleteWithRetry(new File(filename));
                        		addDebugLog(String.format("doRawClosedGroup. NO TARGETS?!!! in closed group:%s", filename), true);
                        		cloudCountCache.remove(filename);
                        		updateDestination(DestinationType.None);
                        		return true;
                        	}
                        } 
                    }
    			} else {
    				addDebugLog(String.format("doRawClosedGroup. File not found:%s", filename), true);
    				return false;
    			}
    		} catch (Exception ex) {
    			addDebugLog(String.format("doRawClosedGroup. Ex:%s", ex.getMessage()), true);
    			return false;	
    		} finally {
    			if (br != null) {
    				try {
    					br.close();
    				} catch (IOException ioe) {
    					ioe.printStackTrace();
    				}
    			}
    			MainActivity.setBusyFlag(64, false);
        	}
    		return true;
    	}
    }
    
    private List<String> getGroupJpegPaths(int groupId, boolean enhanced) {
    	List<String> jpegPaths = new ArrayList<String>();
    	try {
    		File dir = new File(audioDir);
    		if (dir.exists()) {
    			final String suffix = String.format("%s.%d", ".jpg", groupId);
    			final String enhSuffix = String.format("%s%s", suffix, ".enh");
    			
    			File[] files = dir.listFiles(new FilenameFilter()
    	        {
    				@Override
					public boolean accept(File dir, String s)
    	            {
    					return s.endsWith(suffix);
    	            }
    	        });
    			if (files != null && files.length > 0) {
    				if (files.length > 1) Arrays.sort(files);
    				boolean cancel = false;
    				for (File file : files) {
            			if (enhanced) {
            				String oldPath = file.getAbsolutePath();
            				String oldEnhPath = String.format("%s%s", oldPath, ".enh");
            				String newPath = oldPath.replace(suffix, ".jpg");
            				File jpegFile = new File(newPath);
            				if (!cancel && copyFile2(file, jpegFile)) {
            					File flagFile = new File(oldEnhPath);
            					if (flagFile.exists()) {
            						String newEnhPath = String.format("%s%s", newPath, ".enh");
                    				File flagFile2 = new File(newEnhPath);
                    				if (!flagFile2.exists()) {
                    					flagFile2.createNewFile();
                    				}
            					}
            					jpegPaths.add(jpegFile.getAbsolutePath());
            				} else {
            					cancel = true;
            					break;
            				}
            			} else {
            				jpegPaths.add(file.getAbsolutePath());
            			}
    				}
    				// A failed copy discards every copy made so far.
    				if (enhanced && cancel) {
    					for (String path : jpegPaths) {
    						deleteWithRetry(new File(path));
    					}
    					jpegPaths.clear();
    				}
    			}
    		}
    	} catch (Exception ex) {
    		addDebugLog(String.format("getGroupJpegPaths. GroupId: %d Ex:%s", groupId, ex.getMessage()), true);
    	}
    	return jpegPaths;
    }
	
    /**
     * If the config directory does not exist, creates it.
     * @param type the destination whose config file is wanted
     * @return the config file, or null if the directory cannot be created or the type has no config file.
     */
	public File getConfigFile(DestinationType type) {
		File dir = new File(configDir);
		if (!dir.exists()) {
	        if (!dir.mkdirs()) return null;
	    }
		switch (type) {
		case Email:
			return new File(dir.getPath()+File.separator+"Email.cfg");
		case Computer:
			return new File(dir.getPath()+File.separator+"Computer.cfg");
		case Ubuntu:
			return new File(dir.getPath()+File.separator+"Ubuntu.cfg");
		case Smartphone:
			return new File(dir.getPath()+File.separator+"Smartphone.cfg");
		case SDCard:
			return new File(dir.getPath()+File.separator+"SDCard.cfg");
		case PDF:
			return new File(dir.getPath()+File.separator+"PDF.cfg");
		case None:
			return null;
		default:
			return null;			
		}
	}
	
	/**
     * If the PDF directory does not exist, creates it.
     * @param timeAndDate the timestamp used in the file name
     * @return the pdf file, or null if the directory cannot be created.
     */
	public File getPdfFile(String timeAndDate) {
		File dir = new File(computerDirectory);
		if (!dir.exists()) {
	        if (!dir.mkdirs()) return null;	        
	    }	
		return new File(dir.getPath()+File.separator+downloadDirectory + timeAndDate + ".pdf");
	}
	
	public CloudParcel readCloudParcel(DestinationType type) {
		ObjectInputStream oos = null;
		CloudParcel result = null;
		try {
			File file = getConfigFile(type);
			if (file == null || !file.exists()) return null;
		    try {
		    	oos = new ObjectInputStream(new FileInputStream(file));
		    } catch (StreamCorruptedException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    if (oos == null) return null;
			try {
				result = (CloudParcel) oos.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		} catch(Exception e) {
	    	e.printStackTrace();
	    } finally { 
			if (oos != null) {
				try { 
					oos.close();
				} catch(Exception ex) {}
			}		
		}
		return result;
	}
	
	
	private boolean isParcelValid(CloudParcel parcel) {
		if (parcel.getType() == DestinationType.Computer) {
			String account = parcel.getField(FieldType.Account);
			return account != null && !account.isEmpty() && !MainActivity.getAccountField(account,0).isEmpty() && !MainActivity.getAccountField(account, 1).isEmpty();
		} else if (parcel.getType() == DestinationType.Ubuntu) {
			String dbInfo = parcel.getField(FieldType.Account);
			if (dbInfo.isEmpty()) return false;
			boolean complete;
			try {
				DbInfo db = new DbInfo(dbInfo);
				complete = db.isComplete();
			} catch (Exception e) {
				return false;
			}
			if (complete) return true;
		} else if (parcel.getType() == DestinationType.Email) {
			return isParcelComplete(parcel);
		} 
		return true;
	}


	
	public synchronized File getCloudParcelFile(DestinationType type, String timeAndDate) {
		File dir = new File(cloudParcelDir);
		if (!dir.exists()) {
	        if (!dir.mkdirs()) return null;
	    }
		switch (type) {
		case Email:
			return new File(dir.getPath()+File.separator+"Email_"+timeAndDate+".cld");
		case Computer:
			return new File(dir.getPath()+File.separator+"Computer_"+timeAndDate+".cld");
		case Ubuntu:
			return new File(dir.getPath()+File.separator+"Ubuntu_"+timeAndDate+".cld");
		case Smartphone:
			return new File(dir.getPath()+File.separator+"Smartphone_"+timeAndDate+".cld");
		case SDCard:
			return new File(dir.getPath()+File.separator+"SDCard_"+timeAndDate+".cld");
		case PDF:
			return new File(dir.getPath()+File.separator+"PDF_"+timeAndDate+".cld");
		case None:
			return null;
		default:
			return null;			
		}
	}
	
}
