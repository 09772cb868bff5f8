/*
 * Persists rows of text fields in a MIDP record store. Each row is its fields joined by character
 * 31, and field 0 repeats the record id the store gave it. The operations share one cursor:
 * loadRecord and nextRecord parse a row into fields and currentId, and the set, save,
 * update-current and delete-current methods then act on that row. The search methods walk the
 * whole store through startEnumeration, nextRecord and endEnumeration, and containsValue stops on
 * its match, leaving that row loaded for a following getField or saveFields. Store calls other
 * than stepping the enumeration are made while holding one lock object, and three static openers
 * create stores with 3, 21 and 29 columns.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Record store whose records are rows of fields separated by character 31;
 * the first field of each row holds the record id.
 */
public class RecordStoreFields {
    /**
     * Monitor held around each store call; it is created per instance, so it only serialises calls
     * made on this object.
     */
    private Integer lock = new Integer(0);

    private String storeName = null;

    private int fieldCount = 0;

    private RecordStore store = null;

    /**
     * Set after a successful open and cleared by close; startEnumeration and deleteStore read it
     * to decide whether to close first.
     */
    private boolean open = false;

    /**
     * Cursor from startEnumeration; null when that failed, which makes nextRecord return null.
     */
    private RecordEnumeration enumerator = null;

    /**
     * Id of the row last parsed or saved: -1 before any, -99 when field 0 of the parsed row was
     * not a number.
     */
    protected int currentId = -1;

    /**
     * Raw text of the row last read; null after a failed load or at the end of an enumeration.
     */
    protected String currentValue = null;

    /**
     * Parsed columns of the current row, fieldCount long; entries stay null until a row is parsed
     * or a field is set.
     */
    private String[] fields;

    protected RecordStoreFields(String storeName, int fieldCount) {
        this.storeName = storeName;
        this.fieldCount = fieldCount;
        this.fields = new String[fieldCount];
    }

    /**
     * Opens the named store, creating it if absent; on any failure returns false and leaves the
     * open flag unchanged.
     */
    protected boolean open() {
        try {
            synchronized (this.lock) {
                this.store = RecordStore.openRecordStore(this.storeName, true);
            }

            this.open = true;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Clears the open flag even when no store was ever opened, while a failing closeRecordStore
     * leaves the flag set. The store reference is kept, so later calls reach the closed store and
     * fail.
     */
    protected void close() {
        try {
            if (this.store != null) {
                synchronized (this.lock) {
                    this.store.closeRecordStore();
                }
            }

            this.open = false;
        } catch (Exception e) {
        }

    }

    /**
     * Returns the id the store assigned, or -1 on any failure; a full store also raises
     * AppState.lowStorage.
     */
    protected int addRecord(byte[] data) {
        int recordId = -1;

        try {
            synchronized (this.lock) {
                recordId = this.store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
            AppState.lowStorage = true;
        } catch (Exception e) {
        }

        return recordId;
    }

    protected int addEntry(String value) {
        int nextId;
        int recordId;
        // Holding the lock across both steps keeps other calls on this object from adding a record
        // between reading the next id and writing the row, so the id written into field 0 normally
        // matches the one assigned.
        synchronized (this.lock) {
            try {
                nextId = this.store.getNextRecordID();
            } catch (Exception e) {
                return -1;
            }

            recordId = this.addRecord((Integer.toString(nextId) + (char) 31 + value).getBytes());
        }

        // the id written into the row must match the id the store actually assigned
        if (nextId != recordId && !this.updateRecord(recordId, Integer.toString(recordId) + (char) 31 + value)) {
            // Reached only when the ids differ and rewriting the row with the real id failed, so
            // the row is removed rather than kept with a wrong id. If addRecord failed, recordId
            // is -1, so the update and delete both fail and -1 is returned.
            this.deleteRecord(recordId);
            return -1;
        }

        return recordId;
    }

    /**
     * Replaces the whole row with the bytes of value in the platform default encoding; returns
     * false on a store error, and a full store also sets AppState.lowStorage.
     */
    protected boolean updateRecord(int recordId, String value) {
        byte[] data = value.getBytes();

        try {
            synchronized (this.lock) {
                this.store.setRecord(recordId, data, 0, data.length);
            }

            return true;
        } catch (RecordStoreFullException e) {
            AppState.lowStorage = true;
            return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Overwrites the row last parsed; value must start with that id for field 0 to stay
     * consistent.
     */
    protected boolean updateCurrent(String value) {
        return this.updateRecord(this.currentId, value);
    }

    /**
     * Writes the fields back as one row to the record named by field 0, not necessarily the one
     * the row was read from. Example: fields 7, abc and x are joined by character 31 and written
     * to record 7. A non-numeric field 0 returns false without writing anything.
     */
    protected boolean saveFields() {
        StringBuffer buffer = new StringBuffer(5000);
        buffer.append(this.fields[0]);

        for (int i = 1; i < this.fieldCount; ++i) {
            buffer.append((char) 31).append(this.fields[i]);
        }

        String row = buffer.toString();
        int id = -1;

        try {
            id = Integer.parseInt(this.fields[0]);
        } catch (NumberFormatException e) {
            return false;
        }

        // currentId follows field 0, so a changed field 0 moves the cursor to that record.
        if (this.currentId != id) {
            this.currentId = id;
        }

        return this.updateRecord(this.currentId, row);
    }

    /**
     * Splits currentValue on character 31 into fields, dropping tokens beyond fieldCount and
     * setting missing ones to "". Example with three columns: if the tokenizer yields 7 and abc,
     * fields become 7, abc and "" and currentId becomes 7. A non-numeric field 0 becomes -99 both
     * in fields and in currentId.
     */
    private void parseFields() {
        FieldTokenizer tokenizer = new FieldTokenizer(this.currentValue, (char) 31);
        String token = null;
        int index = 0;

        while ((token = tokenizer.nextToken()) != null) {
            if (index < this.fieldCount) {
                this.fields[index] = token;
            }

            ++index;
        }

        while (index < this.fieldCount) {
            this.fields[index++] = "";
        }

        try {
            this.currentId = Integer.parseInt(this.fields[0]);
        } catch (NumberFormatException e) {
            this.fields[0] = "-99";
            this.currentId = -99;
        }

    }

    /**
     * Reads the record with the given numeric id and parses it into fields; a bad id or read
     * failure returns null and leaves the fields as they were.
     */
    protected String loadRecord(String recordId) {
        try {
            int id = Integer.parseInt(recordId);
            byte[] data;
            synchronized (this.lock) {
                data = this.store.getRecord(id);
            }

            this.currentValue = new String(data);
            this.parseFields();
        } catch (Exception e) {
            this.currentValue = null;
        }

        return this.currentValue;
    }

    /**
     * On a closed store this returns false quietly; any other failure closes the store and reports
     * it before returning false. After a failure nextRecord gives null.
     */
    protected boolean startEnumeration() {
        this.enumerator = null;
        try {
            synchronized (this.lock) {
                this.enumerator = this.store.enumerateRecords(null, null, false);
            }
        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (Exception e) {
            if (this.open) {
                this.close();
            }

            AppState.onLoadFailed(this);
            return false;
        }

        return true;
    }

    /**
     * Releases the cursor; a null enumerator or a failing destroy is ignored.
     */
    protected void endEnumeration() {
        try {
            synchronized (this.lock) {
                this.enumerator.destroy();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Loads the next row into currentValue and fields, or returns null at the end, on a read
     * error or when startEnumeration failed.
     */
    protected String nextRecord() {
        if (this.enumerator != null && this.enumerator.hasNextElement()) {
            try {
                byte[] data = this.enumerator.nextRecord();
                if (data != null) {
                    this.currentValue = new String(data);
                } else {
                    // A record with no data is treated as row -99, so parseFields sets currentId
                    // to -99 and the other fields to "".
                    this.currentValue = "-99";
                }

                this.parseFields();
                return this.currentValue;
            } catch (RecordStoreException e) {
            }
        }

        this.currentValue = null;
        return null;
    }

    /**
     * Sets column index to value on every row where it differs and saves each one, with value
     * sanitised by setFieldValue. An out-of-range index does nothing. Each row is written back
     * through saveFields, so it goes to the id held in its field 0.
     */
    protected void replaceValue(int index, String value) {
        if (index >= 0 && index < this.fieldCount) {
            this.startEnumeration();

            while (this.nextRecord() != null) {
                if (!value.equals(this.fields[index])) {
                    this.setFieldValue(index, value);
                    this.saveFields();
                }
            }

            this.endEnumeration();
        }

    }

    /**
     * On a match the enumeration ends with that row still in fields and currentId, which
     * getFieldOr, addOrUpdate and setStatus rely on. Returns false for an out-of-range index or
     * when the enumeration cannot start.
     */
    protected boolean containsValue(int index, String value) {
        if (index >= 0 && index < this.fieldCount) {
            if (!this.startEnumeration()) {
                return false;
            } else {
                while (this.nextRecord() != null) {
                    // A null value throws here and is skipped, so the search runs to the end and
                    // returns false.
                    try {
                        if (value.equals(this.fields[index])) {
                            this.endEnumeration();
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }

                this.endEnumeration();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Works like containsValue, but both columns must match on the same row, which stays loaded on
     * success.
     */
    protected boolean hasValuePair(int index1, String value1, int index2, String value2) {
        if (index1 >= 0 && index1 < this.fieldCount && index2 >= 0 && index2 < this.fieldCount) {
            if (!this.startEnumeration()) {
                return false;
            } else {
                while (this.nextRecord() != null) {
                    if (value1.equals(this.fields[index1]) && value2.equals(this.fields[index2])) {
                        this.endEnumeration();
                        return true;
                    }
                }

                this.endEnumeration();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * An out-of-range index gives "" instead of an exception.
     */
    protected String getField(int index) {
        return index >= 0 && index < this.fieldCount ? this.fields[index] : "";
    }

    /**
     * Stores the sanitised value in the current row only; nothing reaches the store until
     * saveFields.
     */
    protected boolean setFieldValue(int index, String value) {
        if (index >= 0 && index < this.fieldCount) {
            String sanitized = sanitize(value);
            this.fields[index] = sanitized;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like setFieldValue, but keeps line feeds and tabs as given.
     */
    protected boolean setFieldLocal(int index, String value) {
        if (index >= 0 && index < this.fieldCount) {
            this.fields[index] = value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes by currentId; with -1 or -99 the delete fails and false is returned.
     */
    protected boolean deleteCurrent() {
        return this.deleteRecord(this.currentId);
    }

    /**
     * Any failure, including a closed store or an unknown id, gives false.
     */
    protected boolean deleteRecord(int recordId) {
        synchronized (this.lock) {
            try {
                this.store.deleteRecord(recordId);
                return true;
            } catch (RecordStoreNotOpenException e) {
            } catch (InvalidRecordIDException e) {
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }

            return false;
        }
    }

    /**
     * Deletes every row whose column index equals value, one at a time through currentId; an
     * out-of-range index does nothing.
     */
    protected void removeValue(int index, String value) {
        if (index >= 0 && index < this.fieldCount) {
            this.startEnumeration();

            while (this.nextRecord() != null) {
                if (value.equals(this.fields[index])) {
                    this.deleteCurrent();
                }
            }

            this.endEnumeration();
        }

    }

    /**
     * Deletes every row where both columns match.
     */
    protected void removeValuePair(int index1, String value1, int index2, String value2) {
        if (index1 >= 0 && index1 < this.fieldCount && index2 >= 0 && index2 < this.fieldCount) {
            this.startEnumeration();

            while (this.nextRecord() != null) {
                if (value1.equals(this.fields[index1]) && value2.equals(this.fields[index2])) {
                    this.deleteCurrent();
                }
            }

            this.endEnumeration();
        }

    }

    /**
     * The store is closed first because MIDP throws when deleting a store that is still open; a
     * missing store is ignored.
     */
    protected void deleteStore() {
        if (this.open) {
            this.close();
        }

        try {
            synchronized (this.lock) {
                RecordStore.deleteRecordStore(this.storeName);
            }
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Number of records, or 0 when the store is not open.
     */
    protected int size() {
        try {
            synchronized (this.lock) {
                return this.store.getNumRecords();
            }
        } catch (RecordStoreNotOpenException e) {
            return 0;
        }
    }

    /**
     * Replaces line feeds (10) and tabs (9) with spaces and leaves character 31 untouched.
     * Example: a, tab, b becomes "a b".
     */
    protected static String sanitize(String value) {
        return value.replace((char) 10, ' ').replace((char) 9, ' ');
    }

    /**
     * Opens the three-column store that getFieldOr and addOrUpdate use as id, key and value; the
     * open result is not checked.
     */
    protected static RecordStoreFields openCnfStore() {
        RecordStoreFields fieldStore = new RecordStoreFields("CNF2", 3);
        fieldStore.open();
        return fieldStore;
    }

    /**
     * Looks up key in column 1 and returns column 2 of that row, or defaultValue when no row has
     * it.
     */
    protected String getFieldOr(String key, String defaultValue) {
        return !this.containsValue(1, key) ? defaultValue : this.getField(2);
    }

    /**
     * When the key is absent, adds id, key and value as a new row and returns true whatever
     * addEntry gives. Otherwise it changes column 2 of the row containsValue left loaded and saves
     * it.
     */
    protected boolean addOrUpdate(String key, String value) {
        value = sanitize(value);
        if (this.getFieldOr(key, null) == null) {
            StringBuffer buffer = new StringBuffer(value.length() + 16);
            buffer.append(key).append((char) 31).append(value);
            this.addEntry(buffer.toString());
            return true;
        } else {
            this.setFieldValue(2, value);
            return this.saveFields();
        }
    }

    /**
     * Opens the 21-column store filled by appendMessage.
     */
    protected static RecordStoreFields openMsStore() {
        RecordStoreFields fieldStore = new RecordStoreFields("MS2", 21);
        fieldStore.open();
        return fieldStore;
    }

    // parameters are named after the column they end up in (column 0 is the record id)
    protected void appendMessage(String column2, String column6, String column7, String column8, String column12, String column13, String column14, String column15, String column16, String column17, String column18, String column19, String column3, String column4, String column20, String column5, String column9) {
        StringBuffer buffer = new StringBuffer(column14.length() + 500);
        // The row has 0 in column 1, the arguments in columns 2 to 9 and 12 to 20, and columns 10
        // and 11 empty; the id that addEntry puts in front as column 0 makes 21 columns.
        buffer.append("0").append((char) 31).append(column2).append((char) 31).append(column3).append((char) 31).append(column4).append((char) 31).append(column5).append((char) 31).append(column6).append((char) 31).append(column7).append((char) 31).append(column8).append((char) 31).append(column9).append((char) 31).append((char) 31).append((char) 31).append(column12).append((char) 31).append(column13).append((char) 31).append(column14).append((char) 31).append(column15).append((char) 31).append(column16).append((char) 31).append(column17).append((char) 31).append(column18).append((char) 31).append(column19).append((char) 31).append(column20);
        this.addEntry(buffer.toString());
    }

    /**
     * Opens the 29-column store filled by appendContact and setStatus.
     */
    protected static RecordStoreFields openCntStore() {
        RecordStoreFields fieldStore = new RecordStoreFields("CNT2", 29);
        fieldStore.open();
        return fieldStore;
    }

    // parameters are named after the column they end up in (column 0 is the record id)
    protected String appendContact(String column2, String column3, String column4, String column5, String column6, String column7, String column8, String column9, String column10, String column11, String column12, String column13, String column14, String column15, String column16, String column17, String column18, String column19, String column20, String column21, String column22, String column23, String column24, String column25, String column26, String column27, String column28) {
        // A null key is replaced with a new one from AppState, and that key is also returned.
        if (column2 == null) {
            column2 = AppState.newContactKey();
        }

        StringBuffer buffer = new StringBuffer(500);
        // The row has 1 in column 1 and the arguments in columns 2 to 28; with the id that
        // addEntry adds this makes 29 columns.
        buffer.append("1").append((char) 31).append(column2).append((char) 31).append(column3).append((char) 31).append(column4).append((char) 31).append(column5).append((char) 31).append(column6).append((char) 31).append(column7).append((char) 31).append(column8).append((char) 31).append(column9).append((char) 31).append(column10).append((char) 31).append(column11).append((char) 31).append(column12).append((char) 31).append(column13).append((char) 31).append(column14).append((char) 31).append(column15).append((char) 31).append(column16).append((char) 31).append(column17).append((char) 31).append(column18).append((char) 31).append(column19).append((char) 31).append(column20).append((char) 31).append(column21).append((char) 31).append(column22).append((char) 31).append(column23).append((char) 31).append(column24).append((char) 31).append(column25).append((char) 31).append(column26).append((char) 31).append(column27).append((char) 31).append(column28);
        this.addEntry(buffer.toString());
        return column2;
    }

    /**
     * Finds the row whose column 2 equals value. A value starting with - or remove set to true
     * deletes that row; otherwise the row is rewritten as its id, 2 in column 1, value in column 2
     * and the rest empty. Returns whether a row was found.
     */
    protected boolean setStatus(String value, boolean remove) {
        if (this.containsValue(2, value)) {
            if (value.startsWith("-") || remove) {
                this.deleteCurrent();
            } else {
                StringBuffer buffer = new StringBuffer(15);
                // The trailing run of character 31 leaves every later column empty.
                buffer.append(this.currentId).append((char) 31).append("2").append((char) 31).append(value).append((char) 31).append("\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f");
                this.updateRecord(this.currentId, buffer.toString());
            }

            return true;
        } else {
            return false;
        }
    }
}
