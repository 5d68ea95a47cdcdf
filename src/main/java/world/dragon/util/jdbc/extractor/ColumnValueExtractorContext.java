/*
 * Process-wide registry of ColumnValueExtractor instances keyed by name, created on first use and
 * seeded from the default.xml resource next to this class. Lookups pick an extractor by
 * data-source instance, driver name or registered name. They scan extractors in descending
 * priority and fall back to the one flagged as default entry. Registration marks the sorted array
 * stale, and getExtractorArray rebuilds it lazily under the map's lock. The charset helpers
 * delegate to a data source's convertor or the shared default.
 */
package world.dragon.util.jdbc.extractor;

import java.util.Arrays;
import java.util.Comparator;

import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.CharsetConvertor;
import world.dragon.util.StringUtils;
import world.dragon.util.jdbc.datasource.DataSourceInstance;

/**
 * 
 * ResultSet值析取器上下文,提供给予批量提取器.
 *
 */
public final class ColumnValueExtractorContext
{
	private static ColumnValueExtractorContext context	= null;

	/**
	 * Synchronized so that concurrent first calls create and seed one instance. context is
	 * assigned before seeding, so calls made during seeding get that same instance.
	 */
	public static final synchronized ColumnValueExtractorContext getContext()
	{
		if ( context == null )
		{
			context = new ColumnValueExtractorContext();
			ColumnValueExtractor[] list = XMLSerializerDelegator.iterateFromClassStream( ColumnValueExtractorContext.class , "default.xml" , ColumnValueExtractor.class );
			for( ColumnValueExtractor ex : list )
				context.registColumnValueExtractor( ex );
		}
		return context;
	}
	
	
	/**
	 * The last registered extractor whose default-entry flag is set; null until one is registered.
	 */
	ColumnValueExtractor defaultExtractor = null ;
	
	public ColumnValueExtractor getDefaultExtractor()
	{
		return defaultExtractor;
	}


	private final ArrayMap<String, ColumnValueExtractor> mapExtractors = new ArrayMap<String, ColumnValueExtractor>() ;
	/**
	 * Cached array sorted by priority, rebuilt from mapExtractors whenever modify is true.
	 */
	private ColumnValueExtractor[] extractor = new ColumnValueExtractor[0] ;
	private boolean modify = false ;
	private static final Comparator<ColumnValueExtractor> comparator = new Comparator<ColumnValueExtractor>()
	{
		public int compare( ColumnValueExtractor o1 , ColumnValueExtractor o2 )
		{
			// Descending order: priorities 10 and 5 compare as 5 - 10 = -5, so the extractor with
			// priority 10 comes first.
			return o2.getPriority() - o1.getPriority() ;
		}
	};
	private ColumnValueExtractorContext()
	{
	}
	
	
	public ColumnValueExtractor[] getExtractorArray()
	{
		synchronized ( mapExtractors )
		{
			if( modify )
			{
				extractor = mapExtractors.getValueList().toArray( extractor ) ;
				Arrays.sort( extractor , comparator );
				modify = false ;
			}
		}

		// The returned array is the cache itself, so a caller that reorders or overwrites it
		// changes later lookups.
		return extractor ;
	}

	
	public final void registColumnValueExtractor( ColumnValueExtractor extractor )
	{
		String name = extractor.getName() ;
		
		synchronized ( mapExtractors )
		{
			// An extractor whose name is already present is logged and reported but not stored, so
			// the first registration keeps the name.
			if( mapExtractors.containsKey( name ) )
			{
				CommonLogGW.error( ResourceContext.getBundledMessage( "duplicate.extractor" , extractor.toString() ) );
				ExceptionGW.filterMessage( -1 , ResourceContext.getBundledMessage( "cannot.regist.duplicate.extractor" ,name , String.valueOf( extractor ) ) );
				return;
			}
			
			mapExtractors.put( name, extractor ) ;
			
			// Each new default-entry extractor replaces the previous default.
			if( extractor.isDefaultEntry() )
				defaultExtractor = extractor ;
			
			modify = true ;
		}
		
	}
	
	
	public final ColumnValueExtractor lookupBaseOnInstance( Object target )
	{
		// A data source instance answers with its own delegate's extractor, and the prefix scan is
		// skipped.
		if( target instanceof DataSourceInstance )
			return( ( (DataSourceInstance)target ).getSourceDelegate().getColumnExtractor() );
		
		// The first match in priority order wins, so a "*" prefix on a high-priority extractor
		// shadows all lower ones.
		for( ColumnValueExtractor extractor : getExtractorArray() )
		{
			if( extractor.isValidTarget( target ) )
				return extractor ;
		}
		
		return getDefaultExtractor();
	}
	
	
	public final ColumnValueExtractor lookupBaseOnDriver( String driver )
	{
		// A blank driver name is rejected outright instead of falling back to the default.
		if( StringUtils.isNull( driver , true ) )
			throw new RuntimeException( "driver name is null or empty" );
		
		for( ColumnValueExtractor extractor : getExtractorArray() )
		{
			if( extractor.isValidTarget( driver ) )
				return extractor ;
		}
		
		return getDefaultExtractor();
	}

	

	public final ColumnValueExtractor lookupBaseOnName( String driver , String target)
	{
		// A blank name returns the default without checking it against the driver.
		if( StringUtils.isNull( target , true ) )
			return getDefaultExtractor() ;
		
		ColumnValueExtractor extractor = null ;
		
		synchronized ( mapExtractors )
		{
			extractor  = mapExtractors.get( target ) ;
			
			if( extractor == null )
				extractor  = getDefaultExtractor();
		}
		
		// The driver check applies to named and fallback extractors alike. A null driver never
		// passes isValidTarget, so it fails this check.
		if( !extractor.isValidTarget( driver ) )
			throw new RuntimeException( ResourceContext.getBundledMessage( "target.extractor.incompotable.for.driver" , driver , String.valueOf( target ) ) );
		
		return extractor ;
	}

	
	
	public final CharsetConvertor lookupCharsetConvertor( Object target )
	{
		if( target instanceof DataSourceInstance )
			return( ( (DataSourceInstance)target ).getSourceDelegate().getCharsetConvertor() );
		
		// Anything other than a data source instance uses the shared default convertor.
		return CharsetConvertor.DEFAULT ;
	}

	
	public final String getDecodeString( Object target, String source )
	{
		return lookupCharsetConvertor( target ).getDecodeString( source );
	}

	
	public final String getEncodeString( Object target , String source )
	{
		return lookupCharsetConvertor( target ).getEncodeString( source );
	}
	
	public final String getBaseCharset( Object target )
	{
		return lookupCharsetConvertor( target ).getBaseCharset();
	}
}
