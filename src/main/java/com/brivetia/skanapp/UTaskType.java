/*
 * Maps task codes 101 to 116 to named constants; the static block fills a value-to-constant map
 * once all constants exist, so fromValue is a single map lookup.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum UTaskType {
	TASK_USER_ADD(101),
	TASK_USER_DELETE(102),
	TASK_USER_SET_PWD(103),
	TASK_USER_SET_TASK(104),
	TASK_ADD_FILE(105),
	TASK_VIEW_FILE(106),
	TASK_UPDATE_FILE(107),
	TASK_DELETE_FILE(108),
	TASK_BACKUP_DB(109),
	TASK_RESTORE_DB(110),
	TASK_EXPORT_DB(111),
	TASK_CATEGORY_ADD(112),
	TASK_CATEGORY_UPDATE(113),
	TASK_CATEGORY_DELETE(114),
	TASK_VIEW_USB_DISK(115),
	TASK_RE_CLASSIFY(116);

	private final int value;
	private static final Map<Integer, UTaskType> typesByValue = new HashMap<Integer, UTaskType>();

	static {
	for (UTaskType type : UTaskType.values()) {
	typesByValue.put(type.value, type);
	}
	}

	private UTaskType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for an unlisted code such as 100 or 117; fromValue(115) gives
	 * TASK_VIEW_USB_DISK.
	 */
	public static UTaskType fromValue(int value) {
		return typesByValue.get(value);
	}
}
