package cgn.cbadmin.servlet;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import src.CaUtil;
import src.CheckLoggedStatus;

/**
 * The Class RedirectToSsoXCIServlet.
 * 
 * Servlet implementation class RedirectToSsoXCIServlet
 * 
 * the servlet redirects to the SsoXCIServlet from CBXCI in order to use the
 * XCI website while being logged in to cbadmin
 * 
 */
public class RedirectToSsoXCIServlet extends HttpServlet
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    public RedirectToSsoXCIServlet()
    {
        super();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        /* only allow access when logged in */
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request))
        {
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
        }
        else
        {
            HttpSession s = request.getSession(false);
            if (s == null)
            {
                /* no session available */
                response.sendRedirect("index.jsp");
                return;
            }

            /*
             * generate a random string from a 130 bit BigInteger created with
             * SecureRandom
             */
            SecureRandom rnd = new SecureRandom();
            String SecureString = new BigInteger(130, rnd).toString();

            try
            {
                // load the JDBC driver and open database connection
                Class.forName("org.sqlite.JDBC");
                Connection dbcon = DriverManager.getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath());

                Statement stmt = null;
                ResultSet rs = null;
                stmt = dbcon.createStatement();

                /* check if exactly one password is provided */
                String queryPasswordNum = "select count(*) from tbl_configuration where name='password';";
                rs = stmt.executeQuery(queryPasswordNum);
                rs.next();
                if (rs.getInt(1) != 1)
                {
                    s.setAttribute("servletResponseError", "Error with database: no password / more password found.");
                    response.sendRedirect("dashboard.jsp");
                }
                else
                {
                    /*
                     * select the password from the database and store it in a
                     * variable
                     */
                    String queryPassword = "select * from tbl_configuration where name='password';";
                    rs = stmt.executeQuery(queryPassword);

                    /* there is exactly one password in the database */
                    rs.next();

                    /* extract password from database */
                    String pw = rs.getString("value");

                    /* add the SecureString to the password */
                    pw = pw + SecureString;

                    /* insert the SecureString */
                    String updateSecureStringQuery = "insert into tbl_configuration(name, value, hidden) values('securestring', '" + SecureString
                            + "', 0);";
                    stmt.executeUpdate(updateSecureStringQuery);

                    String encodedPw = null;

                    byte[] defaultBytes = pw.getBytes();
                    try
                    {
                        MessageDigest algorithm;
                        algorithm = MessageDigest.getInstance("MD5");
                        algorithm.reset();
                        algorithm.update(defaultBytes);
                        byte messageDigest[] = algorithm.digest();

                        StringBuffer hexString = new StringBuffer();
                        for (int i = 0; i < messageDigest.length; i++)
                        {
                            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                        }

                        encodedPw = hexString.toString();

                        /*
                         * redirect to SsoXCI with security query string "code"
                         */
                        response.sendRedirect("../XCI_GUI/SsoXCIServlet?code=" + encodedPw);
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        // using a not available algorithm, do nothing
                    }
                }

                if (rs != null)
                {
                    rs.close();
                }
                if (dbcon != null)
                {
                    dbcon.close();
                }

            }
            catch (Exception e)
            {
                s.setAttribute("servletResponseError", "An Error occured: " + e.toString());
                response.sendRedirect("dashboard.jsp");
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

        HttpSession s = request.getSession(true);
        s.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }

}
