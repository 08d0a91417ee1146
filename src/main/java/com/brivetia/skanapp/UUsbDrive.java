/*
 * Describes one removable drive. Device, label, uuid, file system type and partition uuid come in
 * through the constructor, while free space, used percentage, mount point, path, login and the
 * folder and file listings are set afterwards. describe builds a one-line summary from these
 * fields, and addFolder and addFile grow the listings one entry at a time.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UUsbDrive implements Serializable {
	private static final long serialVersionUID = 7889L;

	private String dev, label, uuid, type, partition_uuid;

	public UUsbDrive() { }
	public UUsbDrive(String _dev, String _label, String _uuid, String _type, String _partition_uuid) {
		this.dev = _dev;
		this.label = _label;
		this.uuid = _uuid;
		this.type = _type;
		this.partition_uuid = _partition_uuid;
	}

	/**
	 * Joins label, type, free space, the given path and used percentage, so "DATA", "vfat",
	 * "3.2G", "/media" and "41%" give "DATA vfat 3.2G (/media 41%)"; String.format prints any
	 * unset field as null.
	 */
	public String describe(String path) {
		return String.format("%s %s %s (%s %s)", label, type, avail, path, used_percent);
	}

	private ArrayList<UFolderOrFile> folders;
	public ArrayList<UFolderOrFile> getFolders() {
		return folders;
	}
	public void setFolders(ArrayList<UFolderOrFile> _folders) {
		this.folders = _folders;
	}
	/**
	 * Creates the list on first use, so getFolders and getFiles return null until a first add or
	 * set.
	 */
	public void addFolder(UFolderOrFile _folder) {
		if(folders == null)
			folders = new ArrayList<UFolderOrFile>();
		folders.add(_folder);
	}
	public void addFile(UFolderOrFile _file) {
		if(files == null)
			files = new ArrayList<UFolderOrFile>();
		files.add(_file);
	}
	private ArrayList<UFolderOrFile> files;
	public ArrayList<UFolderOrFile> getFiles() {
		return files;
	}
	public void setFiles(ArrayList<UFolderOrFile> _files) {
		this.files = _files;
	}

	private String path;
	/**
	 * Free space and used percentage are kept as text exactly as given, and describe prints them
	 * unchanged.
	 */
	private String avail, used_percent;
	private String mount_point;

	public String getPath() {
		return path;
	}
	public String getAvail() {
		return avail;
	}
	public void setAvail(String _avail) {
		this.avail = _avail;
	}
	public String getUsedPercent() {
		return used_percent;
	}
	public void setUsedPercent(String _used_percent) {
		this.used_percent = _used_percent;
	}
	public String getMountPoint() {
		return mount_point;
	}
	public void setMountPoint(String _mount_point) {
		this.mount_point = _mount_point;
	}

	public void setPath(String _path) {
		this.path = _path;
	}

	private ULogin login;
	public ULogin getLogin() {
		return login;
	}
	public void setLogin(ULogin login) {
		this.login = login;
	}

	public String getDev() {
		return dev;
	}
	public void setDev(String _dev) {
		this.dev = _dev;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String _label) {
		this.label = _label;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String _uuid) {
		this.uuid = _uuid;
	}
	public String getType() {
		return type;
	}
	public void setType(String _type) {
		this.type = _type;
	}
	public String getPartitionUuid() {
		return partition_uuid;
	}
	public void setPartitionUuid(String _partition_uuid) {
		this.partition_uuid = _partition_uuid;
	}
}
