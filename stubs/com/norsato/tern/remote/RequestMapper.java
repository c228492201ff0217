/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.NameItem;
import com.norsato.tern.Variant;
import com.norsato.tern.serialize.Packer;

import java.util.ArrayList;
import java.util.List;

public class RequestMapper implements Mapper<Request> {
  protected final MapperSet m_Mappers;

  public RequestMapper(MapperSet mappers) {
    m_Mappers = mappers;
  }

  public void toMapped(Request request, Mapped mapped) {
    mapped.put("id", Variant.valueOf(request.id));
    mapped.put("method", Variant.valueOf(request.method));
    StringBuilder names = new StringBuilder();
    for (NameItem arg : request.arguments) {
      names.append(0 == names.length() ? "" : ",").append(arg.name);
      putValue(m_Mappers, mapped, "arguments." + arg.name, arg.value);
    }
    mapped.put("arguments", Variant.valueOf(names.toString()));
  }

  public Request fromMapped(Mapped mapped) {
    List<NameItem> args = new ArrayList<NameItem>();
    String names = mapped.get("arguments").getString();
    for (String name : names.isEmpty() ? new String[0] : names.split(",")) {
      args.add(new NameItem(name, getValue(m_Mappers, mapped, "arguments." + name)));
    }
    return new Request(mapped.get("id").getString(), mapped.get("method").getString(), args.toArray(new NameItem[args.size()]));
  }

  public Request fromMapped(Mapped mapped, Request object) {
    return fromMapped(mapped);
  }

  /** 标量存为 Variant，其它对象经由映射器集中该类的映射器存为子对象 */
  static void putValue(MapperSet mappers, Mapped mapped, String name, Object value) {
    Variant v = Variant.valueOf(value);
    if (null != v) {
      mapped.put(name, v);
    } else {
      String type = value.getClass().getName();
      Packer.mapperOf(mappers, type).toMapped(value, mapped.createChildMapped(new Metadata(name, type)));
    }
  }

  static Object getValue(MapperSet mappers, Mapped mapped, String name) {
    Variant v = mapped.get(name);
    if (null != v) {
      return v.getValue();
    }
    Mapped child = mapped.createChildMapped(new Metadata(name, null));
    return Packer.mapperOf(mappers, child.getMetadata().type).fromMapped(child);
  }
}
