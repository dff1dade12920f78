/*
 * Adapts a java.util.Vector to the Collectionable interface with one-based numbering. canHandle
 * binds the vector that the other methods use. Positional arguments work like the List adapter,
 * and diagnostic mode routes numeric neighbour and remove arguments through equality search.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public
class JavaUtilVectorCollector
  implements Collectionable
{
/**
 * Set only by canHandle; other methods assume it is bound.
 */
Vector     vector;

  public Object 
item(Object key) 
throws AutomationException
{
if (key != null)
  {
  Class clazz = key.getClass();
  // A one-element array key acts as its sole element.
  if (clazz.isArray()) key = Array.get(key, 0);
  }

if (key != null && key instanceof Number)
  {
  // One-based key: 1 reads elementAt(0); out-of-range values raise the vector's own exception.
  int index = ((Number)key).intValue() - 1;

  Object object = vector.elementAt(index); 

  if (object == null) throw new AutomationException(0x80020005L);
  
  return object;
  }

// Unlike the List adapter, a non-numeric key is not logged before failing.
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
    // before 2 inserts at index 1, making the new object item 2.
    index = ((Number)before).intValue() - 1;
    if (diagnosticMode == false) 
      {
      vector.insertElementAt(object, index);
      return;
      }
    }
    
  index = vector.indexOf(before);

  if (index == -1)
    {
    throw new AutomationException
      (0x80020005L, ErrorMessages.BEFORE_OBJECT_NOT_FOUND);
    }

  vector.insertElementAt(object, index);
  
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
    index = ((Number)after).intValue() - 1;
    if (diagnosticMode == false)
      {
      // after 2 gives index 1, and inserting at 2 places the object behind item 2.
      vector.insertElementAt(object, index + 1);
      return;
      }
    }
      
  index = vector.indexOf(after);

  if (index == -1)
    {
    throw new AutomationException
      (0x80020005L, ErrorMessages.AFTER_OBJECT_NOT_FOUND);
    }

  // Inserts behind the first equal element found by indexOf.
  vector.insertElementAt(object, index + 1);

  return;
  }

  // Without a key, before or after, the object is appended.
  vector.addElement(object);
  }

  public int 
count() 
throws AutomationException
{
return vector.size();
}

  public Enumeration 
_NewEnum() 
throws AutomationException
{
// Enumerates the vector's live elements in index order.
return new EnumerationWrapper(vector.elements());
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
  index = ((Number)objectToRemove).intValue() - 1;
  if (Dispatch.diagnosticMode == false)
    {
    vector.removeElementAt(index);
    return;
    }
  }

// removeElement drops only the first equal element.
if (vector.removeElement(objectToRemove) == false)
  {
  throw new AutomationException
    (0x80020005L, ErrorMessages.OBJECT_NOT_FOUND);
  }  
}

  public boolean 
canHandle(Object object)
{
if (object instanceof Vector == false) return false;
    
vector = (Vector)object;
   
return true;
}
}
