/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Variant;

public class ResponseMapper implements Mapper<Response> {
  protected final MapperSet m_Mappers;

  public ResponseMapper(MapperSet mappers) {
    m_Mappers = mappers;
  }

  public void toMapped(Response response, Mapped mapped) {
    mapped.put("id", Variant.valueOf(response.id));
    mapped.put("status", Variant.valueOf(response.status));
    RequestMapper.putValue(m_Mappers, mapped, "result", response.result);
  }

  public Response fromMapped(Mapped mapped) {
    return new Response(mapped.get("id").getString(), (Integer) mapped.get("status").getValue(),
        RequestMapper.getValue(m_Mappers, mapped, "result"));
  }

  public Response fromMapped(Mapped mapped, Response object) {
    return fromMapped(mapped);
  }
}
