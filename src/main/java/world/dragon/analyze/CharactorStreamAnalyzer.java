package world.dragon.analyze;

import java.io.InputStream;
import java.io.InputStreamReader;

import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;

/**
 * 
 * FileAnalyzer.
 *
 */
public abstract class CharactorStreamAnalyzer 
	extends Analyzer<char[]>{
		
	/**
	 * buffer.
	 */
	final StringBuffer buffer=new StringBuffer();
	
	/**
	 * construct.
	 */
	protected CharactorStreamAnalyzer(){
		super();
	}
	
	/**
	 * create reader from input and parse by given charset.
	 * @param target
	 */
	public final void parse(InputStream target,String charset) throws Exception{
		InputStreamReader reader=null;
		char[] buffer = null;
		try{
			reader=new 
				InputStreamReader(target,charset);
			buffer=ResourceContext.getReaderCopyBuffer();
			int size=0;
			// A partial line at a chunk's end stays in the line buffer until the next chunk.
			while((size=reader.read(buffer))>0){
				this.parse(buffer,0,size);
			}
			// Flushes a last line that had no line terminator.
			this.parse();
		}finally{
			ObjectFinalizer.close(reader);
			ResourceContext.recycleArray(buffer);
		}
	}
	
	/**
	 * flush the remaining buffered line to the hook.
	 */
	public final void parse(){
		if(buffer.length()>0){
			parse(buffer.toString().trim());
			buffer.setLength(0);
		}
	}
	
	/**
	 * split characters into lines and pass each trimmed line to the hook.
	 */
	public final void parse(char[] source, int offset, int length){
		char elm;
			for(int i=0;i<length;i++){
			elm=source[offset+i];
			switch(elm){
				// CR and LF both end a line, so "\r\n" and blank lines add no extra call, but a
				// whitespace-only line reaches the hook as an empty string.
				case '\n':
				case '\r':
					if(buffer.length()>0){
						parse(buffer.toString().trim());
						buffer.setLength(0);
					}
					break;
				default:
					buffer.append(elm);
			}
		}
	}
	
	/**
	 * hook method.
	 * @param text
	 */
	protected abstract void parse(String text);
}
