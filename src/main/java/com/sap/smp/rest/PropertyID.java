package com.sap.smp.rest;

/**
 * PropertyID holds the trace level identifications and the logger tag
 */
	public class PropertyID {
		
		/**
		 * This constants indicate the trace level it is ALL
		 */
		public final static int TrcLvl_HIGH   	= 3487;
		
		/**
		 * This constants indicate the trace level is MEDIUM which is also the DEFAULT value
		 */
		public final static int TrcLvl_MEDIUM 	= 2697;
		
		/**
		 * This constants indicate the trace level is LOW
		 */
    	public final static int TrcLvl_LOW		= 0;
    	
    	/**
		 * This constants indicate the trace level is OFF, it doesn't trace anything
		 */
    	public final static int TrcLvl_NONE		= 0x80000000;
    	
    	/**
		 * This constants indicate the tag used by the logger
		 */
    	protected final static String SMP_REST_TAG = "SMP_REST";
	}
