package com.soltavia.apiarybook;

/**
 *  for comunication between activity and fragment
 */
public interface TitleListener {
    /* Fragment needs to set its title to be a simple string*/
    public void setTitle(String title);
}
