/*
 * Keeps a DLNA media server's content tree in SQLite and rebuilds Cling DIDL containers, items and
 * resources from it. Containers and items sit in tb_container and tb_item, linked by string
 * parent_id; resources sit in tb_resource, linked to their owner by ower_id. One shared instance
 * and one static database handle serve every caller, and initialize must run before any insert,
 * query or delete, because each of them uses db directly. Inserts of containers and items raise
 * the parent's child_count, and deletes cascade down the tree and lower it. Resource URLs are
 * built when read, from the device's current local address.
 */
package com.obbetia.dlna;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.dlnacontrol.CommonUtil;
import com.obbetia.dlnacontrol.DLNAService;

import java.net.InetAddress;
import java.util.ArrayList;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.common.util.MimeType;

public class DMSStore {
    /**
     * Tag shared by every log line in this class, covering both the open/close cursor traces and
     * the insert results.
     */
    final private static String SONG_TAG = "SONG_SkyDMSStore";
    /**
     * Static, so all callers share one connection; it is set by initialize and cleared by close.
     * Any data method called while it is null throws NullPointerException.
     */
    private static SQLiteDatabase db;
    /**
     * Created lazily by getInstance and never replaced afterwards, so every caller works on the
     * same store.
     */
    private static DMSStore instance;
    /**
     * Set on each initialize call; getRess needs it to find the local network address that
     * prefixes resource URLs.
     */
    private Context context;

    /**
     * Private, so getInstance is the only way to obtain the store.
     */
    private DMSStore() {

    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances.
     * Nothing in the body throws, despite the declaration.
     */
    public synchronized static DMSStore getInstance() throws Exception {
        if (instance == null) {
            instance = new DMSStore();
        }
        return instance;
    }

    /**
     * A null context is rejected before anything is stored. The context is replaced on every call,
     * but the database is opened only when no handle exists yet, so repeated calls reuse the open
     * connection.
     */
    public synchronized void initialize(Context context) throws Exception {
        if (context == null) {
            throw new Exception("can not find SERVICE_CONTEXT");
        }
        Log.i(SONG_TAG, "getWritableDatabase&db=" + db);
        this.context = context;
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
        // True on the first call and again after close, which is what lets a closed store be
        // reopened.
        if (db == null) {
            db = dbHelper.getWritableDatabase();
        }
    }

    /**
     * db is cleared after close, so a later initialize opens the database again.
     */
    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Returns the new row id, or -1 for a null container or a failed insert. Creator is written to
     * the row, although getContainers and getContainer do not read it back.
     */
    public long insert(Container container) {
        Log.i(SONG_TAG, "insert Container");
        long id = -1;
        if (container == null) {
            return id;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("string_id", container.getId());
        contentValues.put("parent_id", container.getParentID());
        contentValues.put("title", container.getTitle());
        contentValues.put("creator", container.getCreator());
        // A container with no child count is stored as 0, so the later increments and decrements
        // start from a number.
        contentValues.put("child_count", container.getChildCount() == null ? 0 : container.getChildCount());
        // A missing class is stored as an empty string instead of SQL NULL.
        contentValues.put("clazz", container.getClazz() == null ? "" : container.getClazz().getValue());
        id = db.insert("tb_container", null, contentValues);
        if (id != -1) {
            // The parent is counted only after a successful insert. For example, a parent holding
            // 2 children ends with 3. If the parent id names no container row, the update matches
            // nothing.
            updateContainerChildCount(container.getParentID(), true, 1);
            Log.v(SONG_TAG, "insert container: \nstring id = " + container.getId() + ", pid = "
                    + container.getParentID() + ", title = " + container.getTitle() + ", creator = " + container.getCreator()
                    + ", clazz = " + (container.getClazz() == null ? "" : container.getClazz().getValue()));
        } else {
            Log.e(SONG_TAG, "insert container: \nstring id = " + container.getId() + ", pid = "
                    + container.getParentID() + ", title = " + container.getTitle() + ", creator = " + container.getCreator()
                    + ", clazz = " + (container.getClazz() == null ? "" : container.getClazz().getValue()) + " failed");
        }
        return id;
    }

    /**
     * Works like the container insert but writes to tb_item, which has no child_count column.
     * Items still raise the parent container's child_count, so that count covers child containers
     * and items together.
     */
    public long insert(Item item) {
        Log.i(SONG_TAG, "insert Item");
        long id = -1;
        if (item == null) {
            return id;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("string_id", item.getId());
        contentValues.put("parent_id", item.getParentID());
        contentValues.put("title", item.getTitle());
        contentValues.put("creator", item.getCreator());
        contentValues.put("clazz", item.getClazz() == null ? "" : item.getClazz().getValue());
        id = db.insert("tb_item", null, contentValues);
        if (id != -1) {
            updateContainerChildCount(item.getParentID(), true, 1);
            Log.v(SONG_TAG, "insert item: \nstring id = " + item.getId() + ", pid = " + item.getParentID()
                    + ", title = " + item.getTitle() + ",creator = " + item.getCreator() + ", clazz = "
                    + (item.getClazz() == null ? "" : item.getClazz().getValue()));
        } else {
            Log.e(SONG_TAG, "insert item id = " + item.getId() + ", title = " + item.getTitle() + " failed");
        }
        return id;
    }

    /**
     * Stores a resource under resId and links it to the item or container oweId, keeping the path
     * of the backing file in localFile. The protocol info must be set, since its MIME type is read
     * without a null check. Inserting a resource never changes any child_count.
     */
    public long insert(Res res, String resId, String oweId, String localFile) {
        Log.i(SONG_TAG, "insert Res");
        long id = -1;
        if (res == null) {
            return id;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("string_id", resId);
        contentValues.put("local_file", localFile);
        // Saved as "type/subtype", for example "audio" and "mpeg" become "audio/mpeg". getRess
        // splits at the first '/' to rebuild the MIME type.
        contentValues.put("mime", res.getProtocolInfo().getContentFormatMimeType().getType() + "/"
                + res.getProtocolInfo().getContentFormatMimeType().getSubtype());
        contentValues.put("size", res.getSize());
        contentValues.put("duration", res.getDuration());
        contentValues.put("bitrate", res.getBitrate());
        contentValues.put("sample_frequency", res.getSampleFrequency());
        contentValues.put("bit_per_sample", res.getBitsPerSample());
        contentValues.put("nr_audio_channels", res.getNrAudioChannels());
        contentValues.put("color_depth", res.getColorDepth());
        contentValues.put("protection", res.getProtection());
        contentValues.put("resolution", res.getResolution());
        // Stored exactly as given; getRess adds the server base URL in front of it when reading.
        contentValues.put("value", res.getValue());
        contentValues.put("ower_id", oweId);
        id = db.insert("tb_resource", null, contentValues);
        if (id != -1) {
            Log.v(SONG_TAG, "insert res: \nstring id = " + resId + ", pid = " + oweId + ", local file = " + localFile);
        } else {
            Log.e(SONG_TAG, "insert res: \nstring id = " + resId + ", pid = " + oweId + ", local file = " + localFile + " failed");
        }
        return id;
    }

    /**
     * A null or empty pid selects every container; otherwise only the direct children of pid are
     * selected. Returns null, not an empty list, when nothing matches. The flags control how much
     * of each container is filled in: nested containers, items (with their resources when getRes
     * is set) and the container's own resources.
     */
    public ArrayList<Container> getContainers(String pid, boolean getChildContainer, boolean getChildItem, boolean getRes,
                                              boolean getSubContainer) {
        Cursor cursor = null;
        if (pid == null || "".equals(pid)) {
            cursor = db.query("tb_container", null, null, null, null, null, null);
        } else {
            String selection = "parent_id = ?";
            String[] selectionArgs = new String[]{pid};
            cursor = db.query("tb_container", null, selection, selectionArgs, null, null, null);
        }
        Log.i(SONG_TAG, "Open cursor getContainers " + pid);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getContainers " + pid);
            }
            // Callers must check for null here rather than for an empty list.
            return null;
        }
        ArrayList<Container> containers = new ArrayList<Container>();
        while (cursor.moveToNext()) {
            String string_id = cursor.getString(cursor.getColumnIndex("string_id"));
            String parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int child_count = cursor.getInt(cursor.getColumnIndex("child_count"));
            String clazz = cursor.getString(cursor.getColumnIndex("clazz"));

            Container container = new Container();
            container.setId(string_id);
            container.setParentID(parent_id);
            container.setTitle(title);
            container.setChildCount(child_count);
            container.setClazz(new DIDLObject.Class(clazz));
            // Both flags set loads the whole subtree, because each level passes both flags on
            // again.
            if (getChildContainer && getSubContainer) {
                // recursive
                ArrayList<Container> sub = getContainers(container.getId(), true, getChildItem, getRes, true);
                if (sub != null && sub.size() > 0) {
                    container.setContainers(sub);
                }
            } else if (getChildContainer) {
                // no recursive
                ArrayList<Container> sub = getContainers(container.getId(), false, getChildItem, getRes, false);
                if (sub != null && sub.size() > 0) {
                    container.setContainers(sub);
                }
            }
            // Item lists are loaded with a null class, so every item under the container is
            // included.
            if (getChildItem) {
                ArrayList<Item> items = getItems(container.getId(), getRes, null);
                if (items != null && items.size() > 0) {
                    container.setItems(items);
                }
            }
            if (getRes) {
                ArrayList<Res> ress = getRess(container.getId());
                if (ress != null && ress.size() > 0) {
                    container.setResources(ress);
                }
            }
            containers.add(container);
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getContainers " + pid);
        return containers;
    }

    /**
     * Same flag rules as getContainers, applied to the single row whose string_id is id. Returns
     * null for an empty id or an unknown id. If several rows share the id, only the first is used.
     */
    public Container getContainer(String id, boolean getChildContainer, boolean getChildItem, boolean getRes, boolean getSubContainer) {
        if (id == null || "".equals(id)) {
            return null;
        }
        String selection = "string_id = ?";
        String[] selectionArgs = new String[]{id};
        Cursor cursor = db.query("tb_container", null, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getContainer " + id);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getContainer " + id);
            }
            return null;
        }
        Container container = new Container();
        // Always true here, since the empty-cursor case has already returned.
        if (cursor.moveToNext()) {
            String string_id = cursor.getString(cursor.getColumnIndex("string_id"));
            String parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int child_count = cursor.getInt(cursor.getColumnIndex("child_count"));
            String clazz = cursor.getString(cursor.getColumnIndex("clazz"));

            container.setId(string_id);
            container.setParentID(parent_id);
            container.setTitle(title);
            container.setChildCount(child_count);
            container.setClazz(new DIDLObject.Class(clazz));
            if (getChildContainer && getSubContainer) {
                // recursive
                ArrayList<Container> sub = getContainers(container.getId(), true, getChildItem, getRes, true);
                if (sub != null && sub.size() > 0) {
                    container.setContainers(sub);
                }
            } else if (getChildContainer) {
                // no recursive
                ArrayList<Container> sub = getContainers(container.getId(), false, getChildItem, getRes, false);
                if (sub != null && sub.size() > 0) {
                    container.setContainers(sub);
                }
            }
            if (getChildItem) {
                ArrayList<Item> items = getItems(container.getId(), getRes, null);
                if (items != null && items.size() > 0) {
                    container.setItems(items);
                }
            }
            if (getRes) {
                ArrayList<Res> ress = getRess(container.getId());
                if (ress != null && ress.size() > 0) {
                    container.setResources(ress);
                }
            }
            cursor.close();
            Log.i(SONG_TAG, "Close cursor getContainer " + id);
        } else {
            container = null;
        }
        return container;
    }

    /**
     * Returns the parent_id of the container row with this id, or null when there is no such row.
     */
    public String getContainerPid(String id) {
        String pid = null;
        String[] columns = {"parent_id"};
        String selection = "string_id = ?";
        String[] selectionArgs = new String[]{id};
        Cursor cursor = db.query("tb_container", columns, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getContainerPid " + id);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getContainerPid " + id);
            }
            return null;
        }
        if (cursor.moveToNext()) {
            pid = new String(cursor.getString(0));
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getContainerPid " + id);
        return pid;
    }

    /**
     * pid and clazz are each optional filters: a null or empty value drops that condition, and
     * dropping both returns every item. Returns null when nothing matches.
     */
    public ArrayList<Item> getItems(String pid, boolean getRes, String clazz) {
        Log.i(SONG_TAG, "getItems pid = " + pid + ", searchClazz = " + clazz);
        Cursor cursor = null;
        if (pid == null || "".equals(pid)) {
            if (clazz == null || "".equals(clazz)) {
                cursor = db.query("tb_item", null, null, null, null, null, null);
            } else {
                String selection = "clazz like ?";
                // The class filter is a prefix match. For example, "object.item.audioItem" also
                // matches "object.item.audioItem.musicTrack". Any '%' or '_' inside clazz also
                // acts as a LIKE wildcard.
                String[] selectionArgs = new String[]{clazz + "%"};
                cursor = db.query("tb_item", null, selection, selectionArgs, null, null, null);
            }
        } else {
            if (clazz == null || "".equals(clazz)) {
                String selection = "parent_id = ?";
                String[] selectionArgs = new String[]{pid};
                cursor = db.query("tb_item", null, selection, selectionArgs, null, null, null);
            } else {
                String selection = "parent_id = ?" + " AND " + "clazz"
                        + " like ?";
                String[] selectionArgs = new String[]{pid, clazz + "%"};
                cursor = db.query("tb_item", null, selection, selectionArgs, null, null, null);
            }
        }
        Log.i(SONG_TAG, "Open cursor getItems " + pid);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getItems " + pid);
            }
            return null;
        }
        ArrayList<Item> items = new ArrayList<Item>();
        while (cursor.moveToNext()) {
            String string_id = cursor.getString(cursor.getColumnIndex("string_id"));
            String parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String creator = cursor.getString(cursor.getColumnIndex("creator"));
            String clazzS = cursor.getString(cursor.getColumnIndex("clazz"));

            Item item = new Item();
            item.setId(string_id);
            item.setParentID(parent_id);
            item.setTitle(title);
            item.setCreator(creator);
            item.setClazz(new DIDLObject.Class(clazzS));
            if (getRes) {
                ArrayList<Res> ress = getRess(item.getId());
                if (ress != null && ress.size() > 0) {
                    item.setResources(ress);
                }
            }
            items.add(item);
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getItems " + pid);
        return items;
    }

    /**
     * Same lookup as getContainerPid, but against tb_item.
     */
    public String getItemPid(String id) {
        String pid = null;
        String[] columns = {"parent_id"};
        String selection = "string_id = ?";
        String[] selectionArgs = new String[]{id};
        Cursor cursor = db.query("tb_item", columns, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getItemPid " + id);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getItemPid " + id);
            }
            return null;
        }
        if (cursor.moveToNext()) {
            pid = new String(cursor.getString(0));
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getItemPid " + id);
        return pid;
    }

    /**
     * Lists the local_file of every resource row, with duplicates kept and in the order SQLite
     * returns them; null when the table is empty.
     */
    public ArrayList<String> getAllResFile() {
        ArrayList<String> files = null;
        String[] columns = {"local_file"};
        Cursor cursor = db.query("tb_resource", columns, null, null, null, null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getAllResFile ");
            }
            return null;
        }
        files = new ArrayList<String>();
        while (cursor.moveToNext()) {
            files.add(cursor.getString(0));
        }
        cursor.close();
        return files;
    }

    /**
     * Rebuilds every resource owned by oweid, which may be an item or a container id. Returns null
     * for an empty id or when no row matches. Relies on context having been set by initialize.
     */
    public ArrayList<Res> getRess(String oweid) {
        ArrayList<Res> ress = null;
        if (oweid == null || "".equals(oweid)) {
            return null;
        }
        String selection = "ower_id = ?";
        String[] selectionArgs = new String[]{oweid};
        Cursor cursor = db.query("tb_resource", null, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getRess " + oweid);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getRess " + oweid);
            }
            return null;
        }
        ress = new ArrayList<Res>();
        while (cursor.moveToNext()) {

            Res res = new Res();
            Long bitrate = cursor.getLong(cursor.getColumnIndex("bitrate"));
            Long bitsPerSample = cursor.getLong(cursor.getColumnIndex("bit_per_sample"));
            Long colorDepth = cursor.getLong(cursor.getColumnIndex("color_depth"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            Long nrAudioChannels = cursor.getLong(cursor.getColumnIndex("nr_audio_channels"));
            String protection = cursor.getString(cursor.getColumnIndex("protection"));
            String strMime = cursor.getString(cursor.getColumnIndex("mime"));
            // Splits the stored MIME string at its first '/'; for example "video/mp4" gives type
            // "video" and subtype "mp4". insert always writes the slash.
            ProtocolInfo protocolInfo = new ProtocolInfo(new MimeType(strMime.substring(0, strMime.indexOf('/')), strMime
                    .substring(strMime.indexOf('/') + 1)));
            String resolution = cursor.getString(cursor.getColumnIndex("resolution"));
            Long sampleFrequency = cursor.getLong(cursor.getColumnIndex("sample_frequency"));
            Long size = cursor.getLong(cursor.getColumnIndex("size"));
            String value = null;
            String baseUrl = "";
            // The address is looked up again for every row, so URLs follow the device's current
            // network rather than the one in use at insert time.
            InetAddress local = CommonUtil.getLocalAddress(context);
            if (local != null) {
                baseUrl = "http://" + local.getHostAddress() + ":" + DLNAService.PORT + "/s";
            }
            // When no local address is found, the base stays empty and the stored value is
            // returned unchanged.
            value = baseUrl + cursor.getString(cursor.getColumnIndex("value"));
            res.setBitrate(bitrate);
            res.setBitsPerSample(bitsPerSample);
            res.setColorDepth(colorDepth);
            res.setDuration(duration);
            res.setNrAudioChannels(nrAudioChannels);
            res.setProtection(protection);
            res.setProtocolInfo(protocolInfo);
            res.setResolution(resolution);
            res.setSampleFrequency(sampleFrequency);
            res.setSize(size);
            res.setValue(value);
            ress.add(res);
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getRess " + oweid);
        return ress;
    }

    /**
     * Maps a resource id to the file backing it; returns null for an empty id or an unknown id.
     */
    public String getResFileById(String resId) {
        String localFile = null;
        if (resId == null || "".equals(resId)) {
            return localFile;
        }
        String[] columns = {"local_file"};
        String selection = "string_id = ?";
        String[] selectionArgs = new String[]{resId};
        Cursor cursor = db.query("tb_resource", columns, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getResFileById " + resId);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getResFileById " + resId);
            }
            return null;
        }
        if (cursor.moveToNext()) {
            localFile = new String(cursor.getString(0));
            Log.i(SONG_TAG, localFile);
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getResFileById " + resId);
        return localFile;
    }

    /**
     * Returns the id of the item or container that owns the resource, or null when the resource
     * row does not exist.
     */
    public String getResOweId(String resId) {
        String oweid = null;
        String[] columns = {"ower_id"};
        String selection = "string_id = ?";
        String[] selectionArgs = new String[]{resId};
        Cursor cursor = db.query("tb_resource", columns, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getResOweId " + resId);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getResOweId " + resId);
            }
            return null;
        }
        if (cursor.moveToNext()) {
            oweid = new String(cursor.getString(0));
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getResOweId " + resId);
        return oweid;
    }

    /**
     * Reverse lookup from a file path to a resource id. When several rows share the path, only the
     * first returned is used.
     */
    public String getResId(String localFile) {
        String id = null;
        if (localFile == null || "".equals(localFile)) {
            return id;
        }
        String[] columns = {"string_id"};
        String selection = "local_file = ?";
        String[] selectionArgs = new String[]{localFile};
        Cursor cursor = db.query("tb_resource", columns, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getResId " + localFile);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getResId " + localFile);
            }
            return null;
        }
        if (cursor.moveToNext()) {
            id = new String(cursor.getString(0));
        }
        cursor.close();
        Log.i(SONG_TAG, "Close cursor getResId " + localFile);
        return id;
    }

    /**
     * Removes only the resource row. Resources are not part of any child_count, so no count
     * changes.
     */
    public void deleteResById(String resid) {
        if (resid == null || "".equals(resid)) {
            return;
        }
        String whereClause = "string_id = ?";
        String[] whereArgs = new String[]{resid};
        db.delete("tb_resource", whereClause, whereArgs);
    }

    /**
     * Removes every resource backed by this file path, whichever owners they belong to.
     */
    public void deleteResByLocalFile(String localFile) {
        if (localFile == null || "".equals(localFile)) {
            return;
        }
        String whereClause = "local_file = ?";
        String[] whereArgs = new String[]{localFile};
        db.delete("tb_resource", whereClause, whereArgs);
    }

    /**
     * Removes all resources of one owner; deleteItemById, deleteItemsByPid and
     * deleteContainerChild all rely on it for cascading.
     */
    public void deleteRessByOwerId(String oweid) {
        if (oweid == null || "".equals(oweid)) {
            return;
        }
        String whereClause = "ower_id = ?";
        String[] whereArgs = new String[]{oweid};
        db.delete("tb_resource", whereClause, whereArgs);
    }

    /**
     * Resources go first, then the item row, and the parent is lowered by exactly 1 only when a
     * row was actually deleted. The resource delete runs even when no item has this id.
     */
    public void deleteItemById(String id) {
        if (id == null || "".equals(id)) {
            return;
        }
        deleteRessByOwerId(id);
        String whereClause = "string_id = ?";
        String[] whereArgs = new String[]{id};
        // look up the parent before the row is gone
        String parentId = getItemPid(id);
        int count = db.delete("tb_item", whereClause, whereArgs);
        if (parentId != null && !"".equals(parentId) && count > 0) {
            updateContainerChildCount(parentId, false, 1);
        }
    }

    /**
     * Deletes the whole item that owns the resource, together with all of that item's resources,
     * not just the one named. When the owner is a container, only that container's resources are
     * removed, because no item row matches.
     */
    public void deleteItemByChildRes(String resId) {
        String itemId = getResOweId(resId);
        if (itemId == null || "".equals(itemId)) {
            return;
        }
        deleteItemById(itemId);
    }

    /**
     * Clears the resources of every item under pid before removing those items in one statement.
     * The parent is then lowered by the number of rows deleted; for example, 3 items take a count
     * of 5 down to 2.
     */
    public void deleteItemsByPid(String pid) {
        if (pid == null || "".equals(pid)) {
            return;
        }
        ArrayList<Item> items = getItems(pid, false, null);
        if (items != null) {
            for (Item item : items) {
                deleteRessByOwerId(item.getId());
            }
        }
        String whereClause = "parent_id = ?";
        String[] whereArgs = new String[]{pid};
        int delete = db.delete("tb_item", whereClause, whereArgs);
        if (delete > 0) {
            updateContainerChildCount(pid, false, delete);
        }
    }

    /**
     * Empties the container's subtree before removing its own row, so no child rows are left
     * pointing at a missing parent. The child deletions lower this container's count first, but
     * the row is removed right after.
     */
    public void deleteContainerById(String id) {
        if (id == null || "".equals(id)) {
            return;
        }
        deleteContainerChild(id);
        String whereClause = "string_id = ?";
        String[] whereArgs = new String[]{id};
        // look up the parent before the row is gone
        String parentId = getContainerPid(id);
        int count = db.delete("tb_container", whereClause, whereArgs);
        if (parentId != null && !"".equals(parentId) && count > 0) {
            updateContainerChildCount(parentId, false, count);
        }
    }

    /**
     * Deletes child containers (recursively), then child items, then the container's own
     * resources, but never the container row itself. A null or empty pid makes each step return
     * without doing anything.
     */
    public void deleteContainerChild(String pid) {
        deleteContainersByPid(pid);
        deleteItemsByPid(pid);
        deleteRessByOwerId(pid);
    }

    /**
     * Loads only the direct children without any content; each deleteContainerById call then
     * recurses, so the whole subtree goes.
     */
    public void deleteContainersByPid(String pid) {
        if (pid == null || "".equals(pid)) {
            return;
        }
        ArrayList<Container> containers = getContainers(pid, false, false, false, false);
        if (containers != null && containers.size() > 0) {
            for (Container c : containers) {
                deleteContainerById(c.getId());
            }
        }
    }

    /**
     * A delta below 1 is treated as 1. Adding uses the stored count plus delta whenever the row
     * exists. Subtracting uses the stored count minus delta only when it is above 0; otherwise 0
     * is written. For example, a count of 5 minus 3 gives 2, and a count of 0 stays 0.
     */
    private void updateContainerChildCount(String id, boolean add, int delta) {
        if (id == null || "".equals(id)) {
            return;
        }
        if (delta < 1) {
            delta = 1;
        }
        String whereClause = "string_id = ?";
        String[] whereArgs = new String[]{id};
        ContentValues contentValues = new ContentValues();
        int newChildCount = 0;
        if (add) {
            if (getContainerChildCount(id) > -1) {
                newChildCount = getContainerChildCount(id) + delta;
            }
        } else {
            if (getContainerChildCount(id) > 0) {
                newChildCount = getContainerChildCount(id) - delta;
            }
        }
        contentValues.put("child_count", newChildCount);
        db.update("tb_container", contentValues, whereClause, whereArgs);
    }

    /**
     * Returns -1 for an empty id or a missing row, and otherwise the stored child_count.
     * updateContainerChildCount uses -1 to tell that no container row exists.
     */
    private int getContainerChildCount(String id) {
        int count = -1;
        if (id == null || "".equals(id)) {
            return count;
        }
        String[] columns = {"child_count"};
        String selection = "string_id = ?";
        String[] selectionArgs = new String[]{id};
        Cursor cursor = db.query("tb_container", columns, selection, selectionArgs, null, null, null);
        Log.i(SONG_TAG, "Open cursor getContainerChildCount " + id);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
                Log.i(SONG_TAG, "Close cursor getContainerChildCount " + id);
            }
            return count;
        }
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
            cursor.close();
            Log.i(SONG_TAG, "Close cursor getContainerChildCount " + id);
            return count;
        }
        return count;
    }

}
