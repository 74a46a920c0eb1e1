// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.models.BoxFile (the SDK
// is not available here): a file of the account, handed back by BoxBrowseFileActivity. Its id is
// the file's name in the account's local folder (see BoxSession). Only the members the app uses.
package com.box.androidsdk.content.models;

import java.io.Serializable;

public class BoxFile implements Serializable {
    private final String id;
    private final String name;

    public BoxFile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
