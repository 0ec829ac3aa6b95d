/*
 * Packs a batch of objects into one serialized package. begin binds a TernOutput and empties the
 * shared identity cache and entry list. add wraps each object and its mapper in a PackedObject
 * built with that cache and the config. commit writes every cached TernObject, then a null object
 * as separator, the root name and each entry, and resets the packer. Calls must run begin, any
 * number of adds, then commit, and each later batch needs begin again.
 */
package com.norsato.tern.io;

import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernIdentityMap;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 打包器
 *
 */
public final class TernPacker {
	TernOutput serializer;
	List entries;
	/**
	 * Only adds clear() over the inherited map, so begin and commit can reuse one cache.
	 */
	final class ObjectCache extends TernIdentityMap {
		final void clear() {
			map.clear();
		}
	};
	ObjectCache cache;
	TernContext config;

	public TernPacker(){
	}

	public TernPacker(TernContext config){
		this.config=config;
	}

	public final void add(Object obj, TernMapper mapper) throws IOException {
		if(null==serializer||null==entries){
			throw new IOException("请首先使用begin初始化打包器");
		}
		if(null==mapper){
			throw new IOException("对象"+obj+"没有合适的映射器，无法进行序列化");
		}
		PackedObject to=PackedObject.create(obj,mapper,config,cache);
		entries.add(to);
	}

	public final void begin(TernOutput serializer) throws IOException {
		if(null==serializer){
			throw new IOException("必须指定序列器");
		}
		this.serializer = serializer;
		if(null==cache){
			cache=new ObjectCache();
		}else{
			cache.clear();
		}
		if(null==entries){
			entries=new ArrayList();
		}else{
			entries.clear();
		}
	}

	/*
	 * 只有一个时，直接取其TernObject；
	 * 否则，将多个TernObject对象组装到名为TERN1.0的TernObject中。
	 */
	public final void commit() throws IOException {
		if(null==serializer){
			throw new IOException("请首先使用begin初始化打包器");
		}
		TernObject ro=null;
		// Zero or several entries are wrapped in a root named TERN1.0, and an entry without a name
		// gets its index, e.g. the third becomes "2".
		if(1!=entries.size()){
			TernEntry[] ted=new TernEntry[entries.size()];
			for (int i=0;i<ted.length;i++) {
				PackedObject to=(PackedObject) entries.get(i);
				TernEntry te=TernObject.getEntry();
				String name;
				if(null==te||0==te.name.length()){
					name=String.valueOf(i);
				}else{
					name=te.name;
				}
				ted[i]=TernEntry.of(to.getTernObject(),name);
			}
			ro=TernObject.of("TERN1.0",ted);
			// The root joins the cache so it is written with the other cached objects before the
			// separator.
			cache.add(ro);
		}else{
			ro = ((PackedObject)entries.get(0)).getTernObject();
		}
		for (Iterator it=cache.values().iterator();it.hasNext();) {
			TernObject to=(TernObject) it.next();
			serializer.writeObject(to);
		}
		serializer.writeObject(null);
		serializer.write(ro.getName());
		for (Iterator it=entries.iterator();it.hasNext();) {
			PackedObject to=(PackedObject) it.next();
			to.writeTo(serializer);
		}
		// With the output dropped, add and commit fail until the next begin.
		serializer=null;
		cache.clear();
		entries.clear();
	}

}
