/*
 * Enumerates the entries of a chained hash table, yielding each entry's key or its value as chosen
 * at construction. Buckets are scanned from the highest index down to zero, and within a bucket
 * the chain is followed through each entry's next link. The field next holds the entry to be
 * returned; hasMoreElements and nextElement both advance index past empty buckets, so either may
 * be called first.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class BucketEnumerator implements Enumeration
{
    boolean returnKeys;
    int     index;
    HashEntry[] table;
    HashEntry   next;

    BucketEnumerator( HashEntry[] table, boolean returnKeys )
    {
        this.table      = table;
        this.returnKeys = returnKeys;
        // Starting at table.length lets the pre-decrement in the scan loops visit the last bucket
        // first.
        index           = table.length;
    }

    public boolean hasMoreElements()
    {
        if ( next != null ) 
			return true;
        else
            while ( (index -- > 0) && ((next = table[index]) == null) );
        return next != null;
    }

    public Object nextElement()
    {
        if ( next == null )
        {
			while (index-- > 0 && (next = table[index]) == null)
				;
        }
        if ( next != null )
        {
            HashEntry e = next;
            // Moving to the chain successor first means the bucket scan resumes only when this
            // chain runs out.
            next = e.next;
			return  returnKeys? e.key:e.value;
        }
        else
            throw new NoSuchElementException(unscramble(""));
    }
   private static String unscramble( String cryptic )
   {
      char[] crypticChars = cryptic.toCharArray();
      // Each char is XORed with a key picked by its position modulo 5, so applying the method
      // twice gives back the input.
      for( int i = 0, cl = crypticChars.length; i < cl; i++ )
      {
         int key;
         switch( i % 5 )
         {
            case 0:  key = 92;  break;
            case 1:  key = 106; break;
            case 2:  key = 89;  break;
            case 3:  key = 111; break;
            default: key = 2;   break;
         }
         crypticChars[i]  = (char)(crypticChars[i] ^ key);
      }
      return new String( crypticChars );
   }
}
