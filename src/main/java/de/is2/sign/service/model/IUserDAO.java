package de.is2.sign.service.model;

/**
 * Interface for DAO for storing user accounts in database
 */
public interface IUserDAO {

    /**
     * Removing a user together with their sessions is done through
     * ISessionDAO.deleteUserAndSessions.
     */
    User save(User user);

    User loadbyID(String userid);

    void deletebyID(String userid);
}
