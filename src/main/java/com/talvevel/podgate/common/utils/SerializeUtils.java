/*
 * Turns a Serializable object into Base64 text through Java object serialization, and turns such
 * text back into an object. objectToString writes the object to bytes and then Base64-encodes
 * them. stringToObject reverses the two steps. Both print I/O failures and return what was built
 * so far, which is null when the failure comes before the result is set.
 */
package com.talvevel.podgate.common.utils;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializeUtils {

    public static String objectToString(Serializable object){

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String rv = null;
        try {
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(object);
            byte[] bytes = bo.toByteArray();

            so.close();
            bo.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(out,
                    Base64.DEFAULT);
            b64.write(bytes);
            // Closing the Base64 stream writes its last partial block and padding, so out holds
            // the full text only after this.
            b64.close();
            out.close();
            // Base64.DEFAULT output is ASCII with line breaks, which the DEFAULT decoder in
            // stringToObject accepts.
            rv = new String(out.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rv;
    }

    // Convert serialized string to object..
    public static Object stringToObject(String string) {
        Object object = null;
        if (string == null)
            return null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                string.getBytes());
        Base64InputStream b64 = new Base64InputStream(byteArrayInputStream,
                Base64.DEFAULT);
        ObjectInputStream objectInputStream = null;
        try {
            // The constructor already reads the serialization header, so text that is not Base64
            // from objectToString fails here and the method returns null.
            objectInputStream = new ObjectInputStream(b64);
            object = objectInputStream.readObject();
            objectInputStream.close();
            b64.close();
            byteArrayInputStream.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // The normal close calls were skipped, so the stream is closed here before falling
            // through to return null.
            try {
                objectInputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return object;
    }

}
