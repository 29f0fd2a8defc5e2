/*
 * Parses a binary image-set description into named SpriteSheet sequences and can attach their
 * frame images. The constructor adds the loader to a static list, then load reads a header, a run
 * of sequences with per-frame records, and, when the set flags ask for it, a trailing block of
 * plain rectangle sequences. A repeated request for the same file reuses the last image. Otherwise
 * findImage searches every registered loader's loaded frames before asking the game to load the
 * file. unloadAll and loadAll only delegate to each sheet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads all images of an image set.
 */
public final class ImageSetLoader {

	/**
	 * Maps each sequence name to its SpriteSheet; a repeated name replaces the earlier sheet.
	 */
	private Hashtable sequences = new Hashtable();
	/**
	 * Shared by all loaders, this and lastImageName cache the most recently fetched image, so
	 * consecutive frames from one file skip the search.
	 */
	private static Image lastImage = null;
    private static String lastImageName;
	/**
	 * Every constructed loader is appended here so findImage can search its loaded frames; nothing
	 * in this class removes one.
	 */
	private static Vector loaders = new Vector();

    /**
     * Shared by all loaders; gains one character per frame while a set has flag 1.
     */
    private static String glyphs;

    /**
     * Set-level flags from the header: bit 1 adds a glyph short to every frame, and bit 4 adds the
     * trailing rectangle block.
     */
    private byte flags;

	/**
	 * Registration comes before loading, so images this set has already attached can be found
	 * again by findImage while the rest of the set loads.
	 */
	public ImageSetLoader(String file, boolean load, boolean forcePerformance) {

		loaders.addElement(this);
		load(file, load);
		Game.collectGarbage();
	}

	private void load(String name, boolean load) {

        short frameCount;
		short fileCount;
		short entryCount;
		short x, y;
		short width, height;
		short offsetX, regionWidth, offsetY, regionHeight;
		// For "/background.is" the base is "background" and the data is requested as
		// "BACKGROUND_IS"; the first character is skipped, and the name must contain a dot.
		String file = name.substring(1, name.indexOf("."));

		SoundData soundData = Game.instance.loadData( file.toUpperCase() + "_IS");
		ByteArrayInputStream bais = new ByteArrayInputStream(soundData.data, 0, soundData.length);
		DataInputStream dis = new DataInputStream(bais);

		try {
			// read an imageset
			short version = dis.readShort();
			// The header is read in this order: version short, flags byte, file count short, entry
			// count short.
			flags = dis.readByte();
			fileCount = dis.readShort();
			entryCount = dis.readShort();

			new StringBuffer().append("loadImageSetBinary: " ).append(file).append(" file version: " ).append(version).append(" entries: " ).append( entryCount).append(" files: " ).append( fileCount).toString();

			// i counts frames across all sequences, not sequences, and is tested only between
			// sequences, so each sequence is read in full.
			int i = 0;
			while (i < entryCount) {

				frameCount = dis.readShort();
				String sequenceName = dis.readUTF();

				SpriteSheet imageSeq = null;
				if ((imageSeq=(SpriteSheet)sequences.get(sequenceName)) != null) {
					new StringBuffer().append("Assertion Failure: imageSeq" ).append(" == null with msg: ").append(sequenceName).append(" already exists!").append( "\n").append( "C:\\Projects\\Games\\HungrySharks\\Materials\\HungryShark_Part1_Android_v1-7-3" ).append( "/src/tmp/prepro/com/slg/j2me/lib/gfx/ImageSet.java").append( "[").append( 105).append("]").toString();
				}
				sequences.put(sequenceName, (imageSeq = new SpriteSheet()));
				imageSeq.init(this.flags, frameCount, fileCount);

				for (int j = 0; j < frameCount; j++) {

					byte frameFlags = dis.readByte();
					byte fileIndex = dis.readByte();
					short glyph = -1;

			        // parse all frame info from the file buffer
					String fileName;
					// The file index is zero-padded to two digits: index 3 gives
					// "background_03.png" and 12 gives "background_12.png".
					if (fileIndex > 9) {
						fileName = new StringBuffer().append(file).append( "_" ).append(fileIndex).append(".png" ).toString();
					} else {
						fileName = new StringBuffer().append(file).append( "_0" ).append(fileIndex).append(".png" ).toString();
					}

					// Interning stores the name in the sheet, and its position, kept as a byte,
					// becomes this frame's image slot; -1 means it was not found.
					imageSeq.internName(fileName);

					// assign each frame in the animation, its separate clip
					if (imageSeq.frameIndex != null) {
						imageSeq.frameIndex[j] = (byte) imageSeq.findName(fileName);
						if (imageSeq.frameIndex[j] == -1) {
							try {
		                        throw new Exception();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Fields whose flag bits are clear stay 0 when passed to setFrame.
					width = height = x = y = 0;
					offsetX = regionWidth = offsetY = regionHeight = 0;
					// Flag 4 marks a compact frame. It has byte sizes and three shorts that are
					// skipped, and x and y stay 0. The read order must match the file layout
					// exactly, or every later field goes out of step.
					if ((frameFlags & 0x0004) != 0) {
						width = dis.readByte(); 
						height = dis.readByte();
						dis.readShort(); dis.readShort(); dis.readShort();
					} else {
						x = dis.readShort();
						y = dis.readShort();
						width = dis.readShort(); 
						height = dis.readShort();
					}
					if ((frameFlags & 0x0001) != 0) {
						offsetX = dis.readShort(); 
						regionWidth = dis.readShort();
					}
					if ((frameFlags & 0x0002) != 0) {
						offsetY = dis.readShort(); 
						regionHeight = dis.readShort();
					}
					// When set-level flag 1 is on, every frame carries an extra short after its
					// offset and region fields.
					if ((flags & 1) != 0) {
						glyph = dis.readShort();
					}

					imageSeq.setFrame(j, x, y, width, height, offsetX, offsetY, regionWidth, regionHeight);
					// end of parsing frame info--------------------------------------------------

					// create an image array for all the images used by the frames in this sequence
					if (load) {
						byte imageIndex;
						// A sheet without a frameIndex array uses slot 0 for every frame.
						imageIndex = (imageSeq.frameIndex != null)? imageSeq.frameIndex[j]: 0;
						if (imageSeq.frames[imageIndex] == null) {
							String n = (String)imageSeq.names.elementAt(imageIndex);
							Image[] im = imageSeq.frames;
							name = n;
							// lastImage is reused only when this file name matches the last one
							// fetched; otherwise findImage gets "/" plus the name.
							if ((lastImage == null) || (lastImageName.compareTo(name) != 0)) {
								lastImage = null;
								n = name.substring(0, name.indexOf("."));
								lastImage = findImage(new StringBuffer().append("/" ).append(name).toString());
								lastImageName = name;
							}
							im[imageIndex] = lastImage;
						}
					}

					// create a string with all the glyphs used by this image set
					if ((flags & 1) != 0) {
						if (glyph == -1) {
		                    try {
                                throw new Exception();
		                    }
		                    catch (Exception e) {
		                    	e.printStackTrace();
		                    }
						}
						glyphs += (char)glyph;
					}
					// end of creating image array-----------------------------------------------

					// the entry counter advances once per frame
					i++;
				}
            }

			// fileCount is reused here as the number of rectangles in the block.
			if ((flags & 4) != 0) {
				// read in all the associated quads (only if flag 4 is set)
				fileCount = dis.readShort();
				int seqIndex = 0;
				// seqIndex counts rectangles across sequences and is tested only between
				// sequences.
				while (seqIndex < fileCount) {
					frameCount = dis.readShort();
					String sequenceName = dis.readUTF();

					SpriteSheet imageSeq = null;
					if ((imageSeq = (SpriteSheet)sequences.get(sequenceName)) != null) {
						 new StringBuffer().append("Assertion Failure: imageSeq" ).append(" == null with msg: ").append(sequenceName).append(" already exists!").append( "\n").append( "C:\\Projects\\Games\\HungrySharks\\Materials\\HungryShark_Part1_Android_v1-7-3" ).append( "/src/tmp/prepro/com/slg/j2me/lib/gfx/ImageSet.java").append( "[").append( 197).append("]").toString();
					}
					sequences.put(sequenceName, (imageSeq = new SpriteSheet()));
					// Rectangle sequences carry no flags, one file and zero offsets and regions,
					// and get no images.
					imageSeq.init((byte)0, frameCount, 1);
					for (int j = 0; j < frameCount; j++) {

						x = dis.readShort();
						y = dis.readShort();
						width = dis.readShort();
						height = dis.readShort();
						imageSeq.setFrame(j, x, y, width, height, 0, 0, 0, 0);

						new StringBuffer().append(" x: " ).append(x).append(" y: " ).append(y).append(" w: " ).append(width).append( " h: " ).append( height).toString();

						// the sequence counter advances once per quad
						seqIndex++;
					}
				}
			}

        } catch (Exception e)  {
			// Any read error ends parsing; sequences already stored stay available.
			new StringBuffer().append(  "\n\n*******************************************************\n" ).append("Failed reading imageset " ).append(e.toString()).append(" ").append(file).append("\n" ).append("*******************************************************\n" ).append( "\n" ).toString();
		}
	}

    /**
     * Returns null for a name that was not parsed.
     */
    public final SpriteSheet getSequence(String name) {
        return (SpriteSheet) sequences.get(name);
    }

	/**
	 * For "/background_03.png", each registered loader is searched for a loaded frame of that
	 * name; on a miss, garbage is collected and the game loads "BACKGROUND_03". If that throws,
	 * null is returned.
	 */
	public static Image findImage(String path) {

		int i;
		Image image = null;
		for (i = 0; i < loaders.size(); i++) {
			if ((image = ((ImageSetLoader)loaders.elementAt(i)).findLoadedImage(path)) != null) {
				break;
			}
		}
		if (image != null) {
			return image;
		}

		Game.collectGarbage();
		try {
			String baseName = path.substring(1, path.indexOf("."));
			image = Game.instance.loadImage(baseName.toUpperCase());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Delegates to every sheet; the sequences stay registered in the table.
	 */
	public final void unloadAll() {
		if ( sequences==null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
		Enumeration seen = sequences.elements();
		if ( seen==null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
        while (seen.hasMoreElements()) {
			SpriteSheet sheet = (SpriteSheet)seen.nextElement();
			if (sheet == null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
			sheet.unloadImages();
        }
	}

	public final void loadAll() {
		if ( sequences==null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
		Enumeration seen = sequences.elements();
		if ( seen==null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
        while (seen.hasMoreElements()) {
			SpriteSheet sheet = (SpriteSheet)seen.nextElement();
			if (sheet == null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
			sheet.loadImages();
        }
	}

	/**
	 * names and frames share indices, so a match needs "/" plus the name to equal s and a non-null
	 * image in the same slot; the first match in the table's enumeration order wins.
	 */
	private Image findLoadedImage(String s) {

        if ( sequences==null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
        Enumeration seen = sequences.elements();
        if ( seen==null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
        while (seen.hasMoreElements()) {
            SpriteSheet sheet = (SpriteSheet)seen.nextElement();
            if (sheet == null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
            if (sheet.frames == null) try{throw new Exception();}catch(Exception e){e.printStackTrace();};
    
        	for (int j = 0; j < sheet.names.size(); j++) {
    			String n = (String)sheet.names.elementAt(j);
    			if ((sheet.frames[j] != null) && s.equals(new StringBuffer().append( "/").append(n).toString())) {
    				return sheet.frames[j];
    			}
    		}
        }
        return null;
	}
}
