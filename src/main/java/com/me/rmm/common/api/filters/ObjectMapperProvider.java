package com.me.rmm.common.api.filters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Jackson mapper for the controllers' JSON media types (application/json and application/*.v1+json); org.json
 * values inside results are written as their JSON text.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new SimpleModule().addSerializer(JSONObject.class, ORG_JSON).addSerializer(JSONArray.class, ORG_JSON));

    private static final JsonSerializer<Object> ORG_JSON = new JsonSerializer<>() {
        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeRawValue(value.toString());
        }
    };

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
