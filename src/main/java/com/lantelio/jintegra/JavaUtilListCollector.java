/*
 * Adapts a java.util.List to the Collectionable interface so the list can be driven as a one-based
 * collection. canHandle binds the list, and every other method works on that field, so canHandle
 * must succeed first. Items are read and removed by one-based number or by equality, and new items
 * go at the end or relative to a neighbour given by number or by value. When
 * Dispatch.diagnosticMode is set, numeric neighbour and remove arguments skip the positional path
 * and are searched for as objects.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

public
class JavaUtilListCollector
  implements Collectionable
{
/**
 * Set only by canHandle; other methods dereference it without a null check.
 */
List     list;

JavaUtilListCollector()
  throws ClassNotFoundException
{
 // Fails early if a required class cannot be loaded
 Class.forName(decodeString(""));
}

  public Object 
item(Object key) 
throws AutomationException
{
if (key != null)
  {
  Class clazz = key.getClass();
  // An array key is reduced to its first element, so a one-element array holding 3 acts as the key
  // 3.
  if (clazz.isArray()) key = Array.get(key, 0);
  }

if (key != null && key instanceof Number)
  {
  // Converts the one-based key to a list index: key 1 reads list.get(0), while key 0 gives -1 and
  // the list's own bounds exception.
  int index = ((Number)key).intValue() - 1;
  Object object = list.get(index); 
  // A stored null is reported the same way as a bad key.
  if (object == null) throw new AutomationException(0x80020005L);
  return object;
  }
  
Log.logError(ErrorMessages.translate(ErrorMessages.PARAMETER_NOT_A_NUMBER, key));
throw new AutomationException(0x80020005L);
}

  public void 
add(Object object, 
    Object key,
    Object before, 
    Object after
    ) 
throws AutomationException
{
boolean diagnosticMode = Dispatch.diagnosticMode;

if (key != null)
  {
  throw new AutomationException
    (0x80020005L, ErrorMessages.KEY_CANNOT_BE_SPECIFIED);
  }
  
if (before != null)
  {
  if (after != null)
  throw new AutomationException
    (0x80020005L, ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);

  int index = -1;

  if (before instanceof Number)
    {
    // A numeric before is a one-based position: before 2 inserts at index 1, so the new object
    // becomes item 2 and the old item 2 moves to 3.
    index = ((Number)before).intValue() - 1;
    if (diagnosticMode == false)
      {
      list.add(index, object);
      return;
      }
    }

  // Reached for non-numeric values and, in diagnostic mode, for numbers too, which are then
  // matched by equals against the elements.
  index = list.indexOf(before);

  if (index == -1)
    {
    throw new AutomationException
      (0x80020005L, ErrorMessages.BEFORE_OBJECT_NOT_FOUND);
    }

  list.add(index, object);
  
  return;
  }

if (after != null)
  {
  if (before != null)
    {
    throw new AutomationException
      (0x80020005L, ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
    }

  int index = -1;

  if (after instanceof Number)
    {
    // Not decremented: after 2 inserts at index 2, directly behind one-based item 2.
    index = ((Number)after).intValue();
    if (diagnosticMode == false)
      {
      list.add(index, object);
      return;
      }
    }

  index = list.indexOf(after);
  
  // Turns the matched index into the slot behind it, so a match at index 0 inserts at 1.
  index++;

  // indexOf returned -1 before the increment
  if (index == 0)
    {
    throw new AutomationException
      (0x80020005L, ErrorMessages.AFTER_OBJECT_NOT_FOUND);
    }

  list.add(index, object);

  return;
  }

  list.add(object);
  }

  public int 
count() 
throws AutomationException
{
return list.size();
}

  public Enumeration 
_NewEnum() 
throws AutomationException
{
ListIterator listIterator = list.listIterator();

return new EnumerationWrapper(new ListIteratorEnumeration(listIterator));
}

  public void 
remove(Object objectToRemove)
throws AutomationException
{
if (objectToRemove == null)
  {
  throw new AutomationException(0x80020005L);
  }
  
int index = -1;

if (objectToRemove instanceof Number)
  {
  // Same one-based conversion as item: 1 removes list.get(0).
  index = ((Number)objectToRemove).intValue() - 1;
  if (Dispatch.diagnosticMode == false)
    {
    list.remove(index);
    return;
    }
  }

// List.remove(Object) drops only the first equal element.
if (list.remove(objectToRemove) == false)
  {
  throw new AutomationException
    (0x80020005L, ErrorMessages.OBJECT_NOT_FOUND);
  }  
}

  public boolean 
canHandle(Object object)
{
if (object instanceof List == false) return false;
    
// Binds the list for the later calls as a side effect of a successful check.
list = (List)object;
   
return true;
}
    
/////////////////////////////////////////////////////////////////////////////
//	Private methods                                                        //
/////////////////////////////////////////////////////////////////////////////

  private static String 
decodeString(String enc)
{
char[] chars = enc.toCharArray();

int length = chars.length;

for (int i = 0; i < length; i++)
  {
  int key;

  switch (i % 5)
    {
    case 0 :  key = 0x0B;  break;
    case 1 :  key = 0x35;  break;
    case 2 :  key = 0x79;  break;
    case 3 :  key = 0x04;  break;
    default:  key = 0x7C;  break;
    }

  chars[i] = (char)(((int)chars[i]) ^ key);
  }

return new String(chars);
}

} // end of class JavaUtilListCollector
