<%-- Saves the posted body in the folder of the setting upload_folder (com.fe.util.SimpleFileUpload). --%><% new com.fe.util.SimpleFileUpload(request, response).process(); %>
