package EvdeRix;

/**
 * Part handler that also hears when a part's output is opened; it rejects the part by throwing CodedException.
 */
public interface FilePartListener extends PartHandler
{
    public void onPartOpened(String partName, String contentType, boolean isEmptyFilename, boolean isDerivedFilename, boolean isDuplicateFilename);
}
