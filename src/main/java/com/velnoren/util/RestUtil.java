/*
 * Sends requests through a JAX-RS client and reads the reply body, either parsed into a class with
 * Gson or returned as a raw string. Each call builds its own client, adds optional headers,
 * dispatches on methodType and closes the response and the client before returning. Only the exact
 * strings POST and GET send a request; any other value prints a message and returns null.
 */
package com.velnoren.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class RestUtil {
	
	private RestUtil() {
		
	}
	
	/**
	 * The URL is the plain concatenation of url and restCommand, so any separator must be in one
	 * of them.
	 */
	public static <T1, T2> T2 callRestApi(T1 request, Class<T2> clazz, String restCommand, String url, Map<String, String> headers, String methodType) {
		Response response = null;

        Client client = ClientBuilder.newClient();
        WebTarget target = client.target(url + restCommand);
        System.out.println(target.getUri());
        
        Gson gson = new GsonBuilder().create();
        // A null request is sent as an empty body, not as the JSON literal null.
        String json = request == null ? "" : gson.toJson(request);
        Invocation.Builder req = target.request();
        
        // A null map means no headers are added.
        if (headers != null) {
	        for (String header : headers.keySet()) {
	        	req.header(header, headers.get(header));
	        }
        }
        
        // The response and the client are closed also when the request or the read throws.
        try {
	        // A null methodType throws NullPointerException here, before any request is sent; the
	        // finally block still closes the client.
	        switch (methodType) {
	        case "POST":
	        	response = req.post(Entity.json(json));
	        	break;
	        case "GET":
	        	response = req.get();
	        	break;
	        default:
	        	System.out.println("Not a valid request");
	        	break;
	        }
	        
	        if (response == null) {
	        	// The finally block still runs on this path and closes the client.
	        	return null;
	        }
	        
	        String raw = response.readEntity(String.class);
	        System.out.println("raw data: " + raw);
	        
	        // Gson returns null for an empty body and throws when the text is not JSON that fits
	        // clazz.
	        return gson.fromJson(raw, clazz);
        } finally {
        	if (response != null) {
        		response.close();
        	}
        	client.close();
        }
	}
	
	/**
	 * Unlike callRestApi, the body is serialized only for POST, and the reply is returned unparsed
	 * without being printed.
	 */
	public static <T1> String callRestApiRaw(T1 data, String restCommand, String url, Map<String, String> headers, String methodType) {
		Response response = null;

        Client client = ClientBuilder.newClient();
        WebTarget target = client.target(url + restCommand);
        System.out.println(target.getUri());
        
        Gson gson = new GsonBuilder().create();
        Invocation.Builder req = target.request();
        
        if (headers != null) {
	        for (String header : headers.keySet()) {
	        	req.header(header, headers.get(header));
	        }
        }
        
        // The response and the client are closed also when the request or the read throws.
        try {
	        switch (methodType) {
	        case "POST":
	        	String json = data == null ? "" : gson.toJson(data);
	        	response = req.post(Entity.json(json));
	        	break;
	        case "GET":
	        	response = req.get();
	        	break;
	        default:
	        	System.out.println("Not a valid request");
	        	break;
	        }
	        
	        if (response == null) {
	        	return null;
	        }
	        
	        String raw = response.readEntity(String.class);
	        
	        return raw;
        } finally {
        	if (response != null) {
        		response.close();
        	}
        	client.close();
        }
	}
	
}
