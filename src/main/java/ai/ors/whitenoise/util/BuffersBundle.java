/*
 * Loads up to three audio files, named by file.0.name, file.1.name and file.2.name in
 * MainActivity.props, into byte arrays, with a weight for each taken from its file.N.volume
 * percentage. Files are read in the order 0, 1, 2 with the same loop. A missing file gets weight
 * -1 and a null buffer. Any exception is printed and the bundle built so far is returned, so files
 * not yet reached keep weight 0 and a null buffer.
 */
package ai.ors.whitenoise.util;

import ai.ors.whitenoise.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class BuffersBundle {

    /**
     * A loaded file has a weight from 0 to 255, and -1 marks a file that was not found.
     */
    public int weight0 = 0;
    public int weight1 = 0;
    public int weight2 = 0;

    public byte [] fileBuffer0;
    public byte [] fileBuffer1;
    public byte [] fileBuffer2;

    public static BuffersBundle build(Properties ps) {
        BuffersBundle b = new BuffersBundle();
        try {
            File f = new File(MainActivity.props.getProperty("file.0.name"));
            BufferedInputStream bi = null;
            ByteArrayOutputStream baos = null;
            // One 1,000,000-byte scratch buffer is reused for all three reads, while
            // ByteArrayOutputStream grows to hold a file of any size.
            byte [] tmp = new byte[1_000_000];
            int len;
            if( f.exists() ) {
                bi = new BufferedInputStream(new FileInputStream(f));
                baos = new ByteArrayOutputStream();
                len = bi.read(tmp);
                // read returns -1 only at end of file, so every chunk before that is appended.
                while( len >= 0 ) {
                    baos.write(tmp,0,len);
                    len = bi.read(tmp);
                }
                bi.close();
                baos.close();
                b.fileBuffer0 = baos.toByteArray();
                // Converts a percentage to the range 0 to 255 with integer division: volume 50
                // gives 12750/100 = 127, and 100 gives 255.
                b.weight0 = Integer.parseInt(MainActivity.props.getProperty("file.0.volume")) * 255 / 100;
            } else {
                b.weight0 = -1;
            }

            f = new File(MainActivity.props.getProperty("file.1.name"));
            if( f.exists() ) {
                bi = new BufferedInputStream(new FileInputStream(f));
                baos = new ByteArrayOutputStream();
                len = bi.read(tmp);
                while( len >= 0 ) {
                    baos.write(tmp,0,len);
                    len = bi.read(tmp);
                }
                bi.close();
                baos.close();
                b.fileBuffer1 = baos.toByteArray();
                b.weight1 = Integer.parseInt(MainActivity.props.getProperty("file.1.volume")) * 255 / 100;
            } else {
                b.weight1 = -1;
            }

            f = new File(MainActivity.props.getProperty("file.2.name"));
            if( f.exists() ) {
                bi = new BufferedInputStream(new FileInputStream(f));
                baos = new ByteArrayOutputStream();
                len = bi.read(tmp);
                while( len >= 0 ) {
                    baos.write(tmp,0,len);
                    len = bi.read(tmp);
                }
                bi.close();
                baos.close();
                b.fileBuffer2 = baos.toByteArray();
                b.weight2 = Integer.parseInt(MainActivity.props.getProperty("file.2.volume")) * 255 / 100;
            } else {
                b.weight2 = -1;
            }

        } catch( Exception e ) {
            e.printStackTrace();
        }
        return b;
    }

}
