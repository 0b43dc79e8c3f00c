package com.ixtenix.tomformessenger.sharing;

import android.content.pm.ResolveInfo;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class SharingListObject {
	private String groupID;
	private LinkedList<String> packageNames;
	
	private static final String[] DEFAULT_GROUPS = new String[] {"FB:com.facebook.orca"};

	
	public SharingListObject(String groupID){
		this(groupID, new LinkedList<String>());
	}
	
	public SharingListObject(String groupID, LinkedList<String> packageNames){
		this.groupID = groupID;
		this.packageNames = packageNames;
	}
	
	public void addPackageName(String packageName){
		packageNames.add(packageName);
	}
	
	public void setGroupID(String groupID){
		this.groupID = groupID;
	}
	
	public void setPackageNames(LinkedList<String> packageNames){
		this.packageNames = packageNames;
	}
	
	public static LinkedList<SharingListObject> buildSharingList(){
		// This is our ordered list of groups
		String[] groups = DEFAULT_GROUPS;

		LinkedList<SharingListObject> sharingList = new LinkedList<SharingListObject>(); 

		// This foreach builds our list with correct ordering
		for(String group : groups){
			// "FB:com.facebook.orca" gives [FB] [com.facebook.orca]. "FB:" gives [FB], because
			// trailing empty parts are dropped, so it becomes a wildcard. Two or more colons give
			// over two parts and the entry is skipped.
			String[] groupInfo = group.split(":"); // e.g. FB:com.facebook.orca => [FB] [com.facebook.orca]
			String orderedGroupID = null;
			String orderedPackageName = null;
			
			if(groupInfo.length == 2){ // group ID and package name
				
				orderedGroupID = groupInfo[0];
				orderedPackageName = groupInfo[1];
			} else if(groupInfo.length == 1){
				// group ID only
				orderedGroupID = groupInfo[0];
				orderedPackageName = null;
			} else{
				// expecting group ID and optional package name
				continue;
			}
			
			SharingListObject sharingListObject = null;
			
			// reuse an existing object with the same group ID
			for(SharingListObject s : sharingList){
				if(s.groupID.equalsIgnoreCase(orderedGroupID)){
					sharingListObject = s;
					break;
				}
			}
			
			if(sharingListObject == null){
				// need a new object to add packages to
				sharingListObject = new SharingListObject(orderedGroupID);
			}
			
			// append package name to each SharingListObject even if it is null - it might be actual wildcard
			sharingListObject.addPackageName(orderedPackageName);
			
			// add this to the list
			sharingList.add(sharingListObject);
		}
		
		return sharingList;
	}
	
	/**
	 * Maps each group ID to the ResolveInfo of the first listed package that matches, keeping list
	 * order. A wildcard maps the group to null. Groups with no match are left out.
	 */
	public static LinkedHashMap<String, ResolveInfo> resolveGroups(LinkedList<SharingListObject> sharingList, List<ResolveInfo> resolveInfos){
		LinkedHashMap<String, ResolveInfo> resolvedGroups = new LinkedHashMap<String, ResolveInfo>();
		LinkedList<String> finishedGroups = new LinkedList<String>();

		// for each group in the list
		groups:
		for(SharingListObject sharingObject : sharingList){
			
			// if already resolved, or it's not a real GroupID, skip
			if(finishedGroups.contains(sharingObject.groupID) || sharingObject.groupID == null || sharingObject.groupID.equals("")){
				continue;
			}
			
			// for each packageName associated with this group
			for(String packageName : sharingObject.packageNames){

				// for each resolveInfo
				for(ResolveInfo ri : resolveInfos){
					// if resolveInfo matches our packageName
					if(packageName == null){
						// this is actually wildcard
						resolvedGroups.put(sharingObject.groupID, null);
						finishedGroups.add(sharingObject.groupID);
						continue groups;
					} else if(packageName.equalsIgnoreCase(ri.activityInfo.packageName)){
						resolvedGroups.put(sharingObject.groupID, ri);
						finishedGroups.add(sharingObject.groupID);
						continue groups;
					}
				}
			}
		}
		
		return resolvedGroups;
	}
}
