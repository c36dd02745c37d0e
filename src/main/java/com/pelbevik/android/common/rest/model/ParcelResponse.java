/*
 * Wraps a list of Parcel models nested one level down, under a response object that holds a result
 * list.
 */
package com.pelbevik.android.common.rest.model;

import java.util.List;

public class ParcelResponse
{
	private ParcelResult response;

	public ParcelResponse(ParcelResult response) {
		this.response = response;
	}

	/**
	 * Throws NullPointerException if response is null.
	 */
	public List<Parcel> getParcels() {
		return response.getResult();
	}

	private static class ParcelResult {

		private List<Parcel> result;
        
		public ParcelResult(List<Parcel> result) {
			this.result = result;
		}

		public List<Parcel> getResult() {
			return result;
		}
		
	}
}
