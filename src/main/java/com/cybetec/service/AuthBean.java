/*
 * An empty serializable base that each request parameter class in these files extends; it adds no
 * fields.
 */
package com.cybetec.service;

import java.io.Serializable;

public class AuthBean implements Serializable {

	private static final long serialVersionUID = 7553507098585928485L;

}
