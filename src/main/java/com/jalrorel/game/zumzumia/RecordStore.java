/*
 * Stores numbered byte records as private app files. name.dat holds only the record count, and
 * each record lives in name_N.dat, numbered from 1. addRecord() writes the next record file and
 * then rewrites the count; setRecord() overwrites a numbered file, and getRecord() reads a whole
 * file back. When opening, the count is read; if that fails and create is set, a count of zero is
 * written.
 */
package com.jalrorel.game.zumzumia;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RecordStore
{
    protected int recordCount = 0;
    protected String recordName;
    
    /**
     * If the count file cannot be read and create is false, the store is still built with a count
     * of 0. An exception thrown by save() escapes, and open() then returns null.
     */
    private RecordStore (String recordName, boolean create) throws Exception
    {
        this.recordName = recordName;
        
        try
        {
            FileInputStream fis = AppCtrl.context.openFileInput (recordName + ".dat");
            DataInputStream dis = new DataInputStream (fis);
            
            recordCount = dis.readInt();
            
            dis.close();
            dis = null;
        }
        catch (Exception e)
        {
            if (create) save();
        }
    }

    /**
     * Every failure is caught and printed, so callers get null instead of one of the declared
     * exceptions.
     */
    public static RecordStore open (String recordName, boolean create) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException
    {
        RecordStore result = null;
        
        try
        {
            result = new RecordStore (recordName, create);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
    
    private void save() throws IOException
    {
        FileOutputStream fos = AppCtrl.context.openFileOutput (recordName + ".dat", Context.MODE_PRIVATE);
        
        DataOutputStream dos = new DataOutputStream (fos);
        
        dos.writeInt (recordCount);
        
        dos.flush();
        dos.close();
    }

    public final int getCount() { return recordCount; }

    /**
     * Returns the new record's number, which equals the new count. If a write fails, the count
     * stays advanced in memory while name.dat keeps the old value.
     */
    public final int addRecord (byte[] data, int offset, int numBytes)
    {
        // Copies the slice first, so an offset or length outside data throws before the count
        // changes.
        byte[] tmp = new byte[numBytes];
        System.arraycopy (data, offset, tmp, 0, numBytes);
        
        ++recordCount;
        
        try
        {
            FileOutputStream fos = AppCtrl.context.openFileOutput (recordName + "_" + recordCount + ".dat", Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream (fos);
            
            dos.write (tmp);
            dos.flush();

            dos.close(); dos = null;
            save();
        }
        catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        
        return recordCount;
    }
    
    public final void setRecord (int index, byte[] data, int offset, int numBytes)
    {
        // Any index above the current count is ignored without an error.
        if (index <= recordCount)
        {
            byte[] tmp = new byte[numBytes];
            System.arraycopy (data, offset, tmp, 0, numBytes);

            try
            {
                FileOutputStream fos = AppCtrl.context.openFileOutput (recordName + "_" + index + ".dat", Context.MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream (fos);
                
                dos.write (tmp); tmp = null;
                dos.flush();
                dos.close(); dos = null;
            }
            catch (FileNotFoundException fnfe)
            {
                fnfe.printStackTrace();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }        
    }
    
    /**
     * The buffer is sized from available() on the file stream, and the whole file is read into it.
     * A record that was never written throws FileNotFoundException to the caller.
     */
    public final byte[] getRecord (int recordId) throws Exception
    {
        FileInputStream fis = AppCtrl.context.openFileInput (recordName + "_" + recordId + ".dat");
        DataInputStream dis = new DataInputStream (fis);
        
        byte[] result = new byte[fis.available()];
        dis.readFully (result);        
        dis.close(); dis = null;
        
        return result;
    }

}
