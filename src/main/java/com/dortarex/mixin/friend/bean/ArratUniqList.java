/*
 * A list that ignores values it already holds, checking a side HashSet before each insert. addAll
 * drops values that are already present or repeated in the argument, then inserts the rest at the
 * front, e.g. [a] plus [b, c] gives [b, c, a]. The overridden remove and clear methods update both
 * the list and the set.
 */
package com.dortarex.mixin.friend.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked","rawtypes"})
public class ArratUniqList<E> extends ArrayList<E>
{ 
	
	Set<E> valSet = new HashSet<E>();

	@Override
	public boolean add(E object) {
		boolean result = true;
		// 如果包含则不添加
		if(valSet.contains(object)){
			// A duplicate changes nothing, yet the call still reports true, unlike Set.add.
			result = true;
		}else{
			valSet.add(object);
			result = super.add(object);
		}
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean result = true;
		if(c!=null && c.size()>0){
			// 去重
			Collection temps = new ArrayList<E>();
			for(Object refer: c){
				if(!valSet.contains(refer) && !temps.contains(refer)) temps.add(refer);
			}
			if(temps.size()>0) {
				valSet.addAll(temps);
				result = super.addAll(0, temps);
			}
		}
		return result;
	}

	@Override
	public E remove(int index) {
		Object refer = this.get(index);
		valSet.remove(refer);
		return super.remove(index);
	}

	public boolean remove(Object object) {
		boolean result = true;
		if(object != null) {
			valSet.remove(object);
			result = super.remove(object);
		}
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		valSet.clear();
	}

}
