/*
 * Converts a Serializable object to Base64 text of its Java serialization and back, so objects can
 * be stored as strings. fromString expects toString's output, whose DEFAULT encoding includes line
 * breaks. A class that cannot be found while reading raises ClassNotFoundException.
 */
package widget.weather.no.yr.data;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjSerialization {

    public static Object fromString(String in) throws IOException, ClassNotFoundException {
        byte [] data = Base64.decode( in, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    public static String toString(Serializable o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.close();
        return new String(  Base64.encode(baos.toByteArray(), Base64.DEFAULT) );
    }

}
