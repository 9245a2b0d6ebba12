package com.amazon.device.sync.cloud;

import android.content.Context;

import com.amazon.device.sync.SyncableDeletedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * An example on how to use the Cloud API to keep shopping list and the device consistent.
 */
public class Sample {

    public void getDatasetWithName(final Context context) throws Exception {
        JSONObject shoppingList = new JSONObject(readShoppingList(context));
        String token = shoppingList.optString("sync_token", null);   // use sync_token to check if we have data uploaded before
        SyncableCloudMap cloudShoppingList;
        SyncableCloud syncableCloud = new SyncableCloud(context, "Shopping");
        if (token != null) {
            // retrieve a dataset with the token.
            cloudShoppingList = syncableCloud.openMap(token);
        } else {
            // create a dataset with name "List".
            cloudShoppingList = syncableCloud.createMap("List");
        }

        JSONObject items = shoppingList.optJSONObject("items");
        if (items == null) {
            items = new JSONObject();
        }

        // build the collection for uploading
        List<SyncableCloudMap.Entry> changedItems = new ArrayList<SyncableCloudMap.Entry>();
        for (Iterator<String> it = items.keys(); it.hasNext();) {
            JSONObject item = items.getJSONObject(it.next());
            if (item.getBoolean("modified")) {
                SyncableCloudMap.Entry newEntry;
                if (item.isNull("value")) {
                    newEntry = cloudShoppingList.newEntry(item.getString("key"), item.getLong("sync_version"));
                } else {
                    newEntry = cloudShoppingList.newEntry(item.getString("key"), item.getLong("sync_version"), item.getString("value"));
                }
                changedItems.add(newEntry);
            }
        }

        try {
            // upload the changes including the new creations, updates and deletions.
            for (SyncableCloudMap.Entry s : cloudShoppingList.uploadChangedEntries(changedItems).getUploaded()) {
                // update the sync_version of the successfully uploaded item.
                items.getJSONObject(s.getKey()).put("modified", false);
                items.getJSONObject(s.getKey()).put("sync_version", s.getVersion());
            }

            shoppingList.put("items", items);
            shoppingList.put("sync_token", cloudShoppingList.getToken());
            writeShoppingList(context, shoppingList.toString());
        } catch (SyncableDeletedException e) {
            // dataset was deleted. create a new dataset.
            shoppingList = new JSONObject();
            cloudShoppingList = syncableCloud.createMap("List");
        }

        try {
            // download changes from server.
            for (SyncableCloudMap.Entry s : cloudShoppingList.downloadChangedEntries()) {

                if (s.isDeleted()) {
                    // item was deleted.
                    items.remove(s.getKey());
                } else {
                    // item was updated
                    JSONObject newItem
                            = new JSONObject()
                            .put("key", s.getKey())
                            .put("value", s.getText())
                            .put("sync_version", s.getVersion())
                            .put("modified", false);
                    items.put(s.getKey(), newItem);
                }
            }

            shoppingList.put("items", items);
            shoppingList.put("sync_token", cloudShoppingList.getToken());
        } catch (SyncableDeletedException e) {
            // the dataset was deleted, remove everything and create a new dataset.
            shoppingList = new JSONObject();
            cloudShoppingList = syncableCloud.createMap("List");
            shoppingList.put("sync_token", cloudShoppingList.getToken());
        }

        writeShoppingList(context, shoppingList.toString());
    }

    /**
     * A simple method to write the shopping list to internal storage.
     */
    private void writeShoppingList(final Context context, final String list) throws IOException {
        FileWriter writer = null;
        try {
            File tempFile = context.getFileStreamPath("shopping.list.tmp");
            writer = new FileWriter(tempFile);
            writer.write(list);
            writer.close();
            File permFile = context.getFileStreamPath("shopping.list");
            if (!tempFile.renameTo(permFile)) {
                throw new IOException("Unable to upload shopping list");
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * A simple method to read the shopping list from internal storage.
     */
    private String readShoppingList(final Context context) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput("shopping.list"), "UTF-8"));
            String line = reader.readLine();
            StringBuilder json = new StringBuilder();
            while (line != null) {
                json.append(line);
                line = reader.readLine();
            }
            reader.close();
            return json.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
