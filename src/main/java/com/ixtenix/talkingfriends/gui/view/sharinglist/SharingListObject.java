/*
 * Turns configured sharing entries into groups and matches them against installed apps. Each entry
 * has the form id, id:package or id:package:parameter. loadSharingList reads a JSON string array
 * from SharedPreferences under a per-media key and uses a built-in default array when nothing
 * usable is stored. parseSharingEntries folds entries whose ids match ignoring case into one
 * object, whose packageNames and parameters lists run in parallel. matchResolveInfos then maps
 * each group to the ResolveInfo of its first installed package, or to null for an entry without a
 * package.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class SharingListObject {

    /**
     * Used when androidImageShare is not stored. Lines sharing an id, such as the MAIL ones, form
     * one group whose packages are tried in this order. "FB::HC" has an empty package, so the FB
     * group resolves to a built-in entry before any later FB package is tried. The trailing bare
     * "MMS" matches when none of the listed MMS packages is installed.
     */
    public static final String[] imageShareDefaults = new String[]{
            "GALLERY",
            "GMAIL:com.google.android.gm",
            "MAIL:com.android.email",
            "MAIL:com.htc.android.mail",
            "MAIL:com.amazon.email",
            "MAIL:com.motorola.blur.email",
            "FB::HC",
            "FB:com.facebook.katana",
            "FB:com.htc.socialnetwork.facebook",
            "TW:com.twitter.android",
            "GPLUS:com.google.android.apps.plus",
            "WA:com.whatsapp",
            "KT:com.kakao.talk",
            "CYW:com.btb.minihompy",
            "SW:com.sina.weibo",
            "TC:com.tencent.WBlog",
            "VR:com.viber.voip",
            "QZ:com.qzone",
            "MMS:com.android.mms",
            "MMS:com.sonyericsson.conversations",
            "MMS:com.motorola.blur.conversations",
            "MMS:com.motorola.messaging",
            "MMS:com.sec.android.mms.kor",
            "MMS:com.sec.mms",
            "MMS"};

    /**
     * Read under the same key as the main image list, so a stored androidImageShare value replaces
     * both; this order applies only when that value is missing or invalid.
     */
    public static final String[] imageShareFallbacks = new String[]{
            "FB::HC",
            "TW:com.twitter.android",
            "GPLUS:com.google.android.apps.plus",
            "WA:com.whatsapp",
            "KT:com.kakao.talk",
            "CYW:com.btb.minihompy",
            "SW:com.sina.weibo",
            "TC:com.tencent.WBlog",
            "QZ:com.qzone",
            "GMAIL:com.google.android.gm",
            "MAIL:com.android.email",
            "MAIL:com.htc.android.mail",
            "MAIL:com.amazon.email",
            "MAIL:com.motorola.blur.email",
            "VR:com.viber.voip",
            "GALLERY"};

    /**
     * Entries without a colon, such as FB, YT and RINGTONE, have no package and so always match as
     * built-in entries.
     */
    private static final String[] videoShareDefaults = new String[]{
            "GALLERY",
            "GMAIL:com.google.android.gm",
            "MAIL:com.android.email",
            "MAIL:com.htc.android.mail",
            "MAIL:com.amazon.email",
            "MAIL:com.motorola.blur.email",
            "FB",
            "YT",
            "MMS:com.android.mms",
            "MMS:com.sonyericsson.conversations",
            "MMS:com.motorola.blur.conversations",
            "MMS:com.motorola.messaging",
            "MMS:com.sec.android.mms.kor",
            "MMS",
            "RINGTONE", "WA:com.whatsapp",
            "KT:com.kakao.talk",
            "GPLUS:com.google.android.apps.plus",
            "YK:com.youku.phone",
            "YK:com.youku.phone.samsung.market",
            "TW:com.seesmic.pro",
            "TW:com.seesmic",
            "TW:com.twidroid",
            "TW:jp.r246.twicca",
            "TW:com.twitvid.android",
            "VR:com.viber.voip"};

    /**
     * Has no GALLERY entry, so a link list built from these defaults never includes that group.
     */
    private static final String[] linkShareDefaults = new String[]{
            "GMAIL:com.google.android.gm",
            "MAIL:com.android.email",
            "MAIL:com.htc.android.mail",
            "MAIL:com.amazon.email",
            "MAIL:com.motorola.blur.email",
            "FB",
            "TW:com.twitter.android",
            "TW:com.seesmic.pro",
            "TW:com.seesmic",
            "TW:com.twidroid",
            "TW:jp.r246.twicca",
            "TW:com.twitvid.android",
            "GPLUS:com.google.android.apps.plus",
            "KT:com.kakao.talk",
            "CYW:com.btb.minihompy",
            "RR:com.renren.mobile.android", // renren
            "WA:com.whatsapp"};

    private static final String[] mmsShareDefaults = new String[]{
            "MMS:com.android.mms",
            "MMS:com.sonyericsson.conversations",
            "MMS:com.motorola.blur.conversations",
            "MMS:com.motorola.messaging",
            "MMS:com.sec.android.mms.kor",
            "FB",
            "TW:com.twitter.android", // twitter
            "TW:com.seesmic.pro",
            "TW:com.seesmic",
            "TW:com.twidroid",
            "TW:jp.r246.twicca",
            "TW:com.twitvid.android",
            "GPLUS:com.google.android.apps.plus",
            "KT:com.kakao.talk",
            "SW:com.sina.weibo",
            "WC:com.tencent.mm",
            "TC:com.tencent.WBlog",
            "QZ:com.qzone",
            "RR:com.renren.mobile.android", // renren

            "CYW:com.btb.minihompy",
            "WA:com.whatsapp",
            "GMAIL:com.google.android.gm",
            "MAIL:com.android.email",
            "MAIL:com.htc.android.mail",
            "MAIL:com.amazon.email",
            "MAIL:com.motorola.blur.email"};

    /**
     * Parallel to parameters: index i of both lists describes one entry. matchResolveInfos reads
     * both with the same index, so a parameters list shorter than this one, set through
     * setParameters, makes parameters.get(i) throw.
     */
    private LinkedList<String> packageNames = new LinkedList<String>();
    private LinkedList<String> parameters = new LinkedList<String>();
    /**
     * Compared ignoring case while parsing but exactly in matchResolveInfos, which skips null and
     * empty ids.
     */
    private String groupId;

    public SharingListObject(String groupId) {
        this.groupId = groupId;
    }

    /**
     * For each entry, finds an earlier group with the same id ignoring case or creates one, then
     * appends the entry's package and parameter to that group as a pair.
     */
    private static LinkedList<SharingListObject> parseSharingEntries(String[] sharingListString) {
        LinkedList<SharingListObject> sharingList = new LinkedList<SharingListObject>();
        String[] split = null;
        String id = null, pName = null, param = null;

        for (String string : sharingListString) {
            // String.split drops trailing empty parts, so "GALLERY" and "A:" both give one part,
            // "MAIL:com.android.email" gives two and "FB::HC" gives "FB", "" and "HC".
            split = string.split(":");
            switch (split.length) {
                case 1:
                    id = split[0];
                    pName = null;
                    param = null;
                    break;
                case 2:
                    id = split[0];
                    pName = split[1];
                    param = null;
                    break;
                case 3:
                    id = split[0];
                    // An empty middle part becomes a null package, so "FB::HC" yields id FB, no
                    // package and parameter HC.
                    pName = split[1] == null || split[1].equals("") ? null : split[1];
                    param = split[2];
                    break;
                // Entries with four or more parts are skipped without error; an empty entry gives
                // one empty part and an empty id, which matchResolveInfos ignores.
                default:
                    continue;
            }

            SharingListObject sharingListObject = null;
            //FIXME use a map instead of this O(n) loop...
            for (SharingListObject so : sharingList) {
                if (so.groupId.equalsIgnoreCase(id)) {
                    sharingListObject = so;
                    break;
                }
            }

            if (sharingListObject == null) {
                sharingListObject = new SharingListObject(id);
            }

            sharingListObject.addPackageName(pName);
            sharingListObject.addParameter(param);
            // The group object is appended for each of its entries, including when it was found
            // above, so one id can occur several times in the result; matchResolveInfos acts on an
            // id only until that id has matched.
            sharingList.add(sharingListObject);
        }
        return sharingList;
    }

    public static LinkedList<SharingListObject> loadImageShareList(SharedPreferences sp) {
        return loadSharingList(sp, "androidImageShare", imageShareDefaults);
    }

    public static LinkedList<SharingListObject> loadImageShareFallbackList(SharedPreferences sp) {
        return loadSharingList(sp, "androidImageShare", imageShareFallbacks);
    }


    public static LinkedList<SharingListObject> loadVideoShareList(SharedPreferences sp) {
        return loadSharingList(sp, "androidVideoShare", videoShareDefaults);
    }

    public static LinkedList<SharingListObject> loadLinkShareList(SharedPreferences sp) {
        return loadSharingList(sp, "androidLinkShare", linkShareDefaults);
    }

    private static LinkedList<SharingListObject> loadSharingList(SharedPreferences sp, String key,
                                                                 String[] defaults) {

        LinkedList<SharingListObject> result;
        try {
            Gson gson = new Gson();
            // With no stored value, Gson turns null into a null array and the defaults are used. A
            // stored "[]" gives an empty array and so an empty list, not the defaults.
            String tmp = sp.getString(key, null);
            String[] sharingListString = gson.fromJson(tmp, String[].class);

            // convert shearingListString[] to list
            if (sharingListString == null) {
                result = parseSharingEntries(defaults);
            } else {
                result = parseSharingEntries(sharingListString);
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON or a non-string value under the key, falls back
            // to the defaults.
            e.getMessage();
            result = parseSharingEntries(defaults);
        }

        return result;
    }

    /**
     * Keeps at most one match per group id, keyed by (groupId, parameter) in list order. Within a
     * group, the first package in entry order that is installed wins. A null package (a built-in
     * entry) always matches and maps to a null ResolveInfo.
     */
    public static LinkedHashMap<Pair<String, String>, ResolveInfo> matchResolveInfos(
            LinkedList<SharingListObject> sharingListObjectsList, List<ResolveInfo> resolveInfos) {

        // A LinkedHashMap keeps keys in the order of the sharing list, which is the display order
        // callers receive.
        LinkedHashMap<Pair<String, String>, ResolveInfo> matchedObjects = new LinkedHashMap<Pair<String, String>, ResolveInfo>();

        LinkedList<String> matchedIds = new LinkedList<String>();

        nextObject:
        for (SharingListObject sharingListObject : sharingListObjectsList) {

            // A group whose id has already matched is skipped, so only its first matching
            // occurrence adds a key.
            if (matchedIds.contains(sharingListObject.groupId) ||
                    (sharingListObject.groupId == null) ||
                    (sharingListObject.groupId.equals(""))) {
                continue;
            }

            for (int i = 0; i < sharingListObject.packageNames.size(); i++) {
                String indexOfPackageName = sharingListObject.packageNames.get(i);
                String parameter = sharingListObject.parameters.get(i);
                // A missing parameter becomes "", so GALLERY maps under the key (GALLERY, "")
                // rather than (GALLERY, null).
                parameter = parameter == null ? "" : parameter;

                // A null package needs no installed app: the group is mapped to null at once, and
                // packages listed after it are never tried.
                if (indexOfPackageName == null) {
                    matchedObjects.put(new Pair<String, String>(sharingListObject.groupId, parameter),
                            null);
                    matchedIds.add(sharingListObject.groupId);
                    continue nextObject;
                }
                // Package names are compared ignoring case with each activityInfo.packageName, and
                // the first matching ResolveInfo is kept. For example, if only the third MAIL
                // package is installed, (MAIL, "") maps to that app's ResolveInfo.
                for (ResolveInfo resolveInfo : resolveInfos) {
                    if (indexOfPackageName.
                            equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                        matchedObjects.put(new Pair<String, String>(sharingListObject.groupId, parameter),
                                resolveInfo);
                        matchedIds.add(sharingListObject.groupId);
                        continue nextObject;
                    }
                }
            }

        }

        // A group with no installed package and no null package gets no key at all, so it is left
        // out of the result.
        return matchedObjects;
    }

    public void addPackageName(String packageName) {
        packageNames.add(packageName);
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public void setGroupID(String id) {
        groupId = id;
    }

    public void setPackageNames(LinkedList<String> packageNames) {
        this.packageNames = packageNames;
    }

    public void setParameters(LinkedList<String> parameters) {
        this.parameters = parameters;
    }
}
